/*
 * Builds the editing panel for a single text layer: a header with back and reset actions, a strip
 * of tabs, the body of the selected tab, and an apply-to-all button, all inside a fixed-height
 * card, followed by a color picker dialog. Every value shown comes in as a parameter with its own
 * change callback, or through the bundled style object, so the caller owns the layer state. The
 * panel keeps only three pieces of local state: which tab is open, how many words per caption to
 * split into, and which color target is being picked. The Style tab writes that color target, and
 * the dialog reads it to know what to show. Caption layers get two extra tabs and open on the
 * caption tab.
 */
package com.galbelia.app.ui.editor.components.panels.text

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galbelia.app.data.AppSettings

/**
 * Stateless with respect to the layer: it never edits values itself and only forwards user actions
 * to the matching callbacks. The callbacks with default no-op bodies let callers that lack caption
 * or background features omit them. In that case the matching controls still render but change
 * nothing.
 */
@Composable
fun TextControlPanel(
    textVal: String, onTextChange: (String) -> Unit, onEditTrigger: () -> Unit,
    textColor: Color, onColorChange: (Color) -> Unit, fontSize: Float, onSizeChange: (Float) -> Unit,
    textAlignment: String, onAlignmentChange: (String) -> Unit, textFontFamily: String, onFontFamilyChange: (String) -> Unit,
    textFontStyle: String, onFontStyleChange: (String) -> Unit, letterSpacing: Float, onLetterSpacingChange: (Float) -> Unit,
    lineHeight: Float, onLineHeightChange: (Float) -> Unit, hasShadow: Boolean, onHasShadowChange: (Boolean) -> Unit,
    strokeColor: Color, onStrokeColorChange: (Color) -> Unit, strokeWidth: Float, onStrokeWidthChange: (Float) -> Unit,
    bgColor: Color, onBgColorChange: (Color) -> Unit, shadowColor: Color, onShadowColorChange: (Color) -> Unit,
    shadowRadius: Float, onShadowRadiusChange: (Float) -> Unit, shadowDx: Float, onShadowDxChange: (Float) -> Unit,
    shadowDy: Float, onShadowDyChange: (Float) -> Unit, posX: Float, onPosXChange: (Float) -> Unit,
    posY: Float, onPosYChange: (Float) -> Unit, rotation: Float, onRotationChange: (Float) -> Unit,
    opacity: Float, onOpacityChange: (Float) -> Unit, onDismiss: () -> Unit, onSaveToHistory: () -> Unit,
    style: TextLayerStyle = TextLayerStyle(),
    onTextBgPaddingHChange: (Float) -> Unit = {},
    onTextBgPaddingVChange: (Float) -> Unit = {},
    onTextBgCornerRadiusChange: (Float) -> Unit = {},
    onTextTransformChange: (String) -> Unit = {},
    onUnderlineChange: (Boolean) -> Unit = {},
    onStrikethroughChange: (Boolean) -> Unit = {},
    onCaptionWordByWordChange: (Boolean) -> Unit = {},
    onHighlightTypeChange: (String) -> Unit = {},
    onHighlightColorChange: (Color) -> Unit = TextControlPanelColorHandler9,
    onHighlightTextColorChange: (Color) -> Unit = TextControlPanelColorHandler10,
    onApplyToAll: (String) -> Unit = {},
    onTextBgStyleChange: (String) -> Unit = {},
    onSplitCaptionToWordByWord: (Int) -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Caption and background fields are read from the style bundle rather than separate
    // parameters, and are copied into locals so the tab calls below stay short.
    val isCaptionLayer = style.isCaptionLayer
    val wordByWord = style.captionWordByWord
    val curBgPaddingH = style.textBgPaddingH
    val curBgPaddingV = style.textBgPaddingV
    val curBgCornerRadius = style.textBgCornerRadius
    val curTransform = style.textTransform
    val curUnderline = style.textUnderline
    val curStrikethrough = style.textStrikethrough
    val highlightType = style.captionHighlightType
    val highlightColor = style.captionHighlightColor
    val highlightTextColor = style.captionHighlightTextColor
    val selectedBgStyle = style.textBgStyle

    // The opening tab depends on whether this is a caption layer. remember has no key, so this
    // choice is made only when the panel enters composition and is not recomputed if
    // isCaptionLayer changes afterward.
    var activeControlTab by remember { mutableStateOf(if (isCaptionLayer) "Caption Style" else "Font") }
    // The words-per-caption count lives only in this panel, starting at 4, so it resets each time
    // the panel leaves and re-enters composition. The caption tab only reports changes to it
    // through a callback.
    var wordsPerCaption by remember { mutableIntStateOf(4) }
    // Holds the name of the color being edited, or null when no picker is requested. The Style tab
    // sets it and the dialog's dismiss clears it.
    val colorPicker = remember { mutableStateOf<String?>(null) }
    // Maps the picker target to that property's current color, so the dialog opens on the existing
    // value. For example, "Stroke" yields strokeColor. null or any unknown name falls back to
    // white.
    val editingColor = when (colorPicker.value) { "Text" -> textColor; "Stroke" -> strokeColor; "Background" -> bgColor; "Shadow" -> shadowColor; else -> Color.White }

    val scrollState = rememberScrollState()

    // Fixed 280dp height: the header takes its natural height and the body below gets the rest via
    // weight. The no-ripple clickable keeps taps on empty panel areas from reaching whatever lies
    // beneath.
    Column(
        modifier = modifier.fillMaxWidth().height(280.dp)
            .background(Color(0xFF131318), RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
            .border(1.dp, Color(0xFF1E1E26), RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
            .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
            // Swallows taps on the panel background without a ripple
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        // Header row: the back arrow calls onDismiss directly, and the panel does no cleanup of
        // its own first.
        Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss, modifier = Modifier.size(24.dp)) { Icon(Icons.Default.ArrowBack, contentDescription = null, tint = Color(0xFF888888), modifier = Modifier.size(16.dp)) }
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = "Text Workshop", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The weighted spacer absorbs the free width, pushing Reset All to the right edge.
            Spacer(modifier = Modifier.weight(1f))

            // onSaveToHistory runs first so the state before the reset is recorded, then 20
            // setters restore defaults such as size 36, line height 1.2, and opacity 100. Padding,
            // corner radius, text transform, underline, strikethrough, highlight, and
            // background-style settings are not touched by this reset.
            TextButton(
                onClick = {
                    onSaveToHistory(); onTextChange("Text"); onColorChange(Color.White); onSizeChange(36f); onAlignmentChange("Center"); onFontFamilyChange("SansSerif"); onFontStyleChange("Normal"); onLetterSpacingChange(0f); onLineHeightChange(1.2f); onHasShadowChange(true); onStrokeColorChange(Color.Transparent); onStrokeWidthChange(0f); onBgColorChange(Color.Transparent); onShadowColorChange(Color.Black.copy(0.85f)); onShadowRadiusChange(5f); onShadowDxChange(2.5f); onShadowDyChange(2.5f); onPosXChange(0f); onPosYChange(0f); onRotationChange(0f); onOpacityChange(100f)
                },
                modifier = Modifier.height(26.dp), contentPadding = PaddingValues(horizontal = 8.dp)
            ) { Text(text = "Reset All", color = AppSettings.accentColor, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
        }

        // Everything below the header scrolls vertically as one unit, including the tab strip and
        // the apply button, within the space left by weight(1f).
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(scrollState)
        ) {
            // The tab strip has its own horizontal scroll state, so a long caption-layer tab list
            // can be swiped without moving the vertical scroll.
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).background(Color(0xFF18181F), RoundedCornerShape(4.dp)).padding(3.dp).horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top
            ) {
                // Caption layers get eight tabs, with "Caption Style" first and "Cap Preset" last.
                // Other layers get six. These names must match the branches of the when below
                // exactly.
                val tabs = if (isCaptionLayer) listOf("Caption Style", "Font", "Style", "Spacing", "Transform", "Animation", "Preset", "Cap Preset") else listOf("Font", "Style", "Spacing", "Transform", "Animation", "Preset")
                tabs.forEach { tabName ->
                    val isTabSelected = activeControlTab == tabName
                    // Tapping a tab only changes local state; the selected one gets the accent
                    // background and white label.
                    Box(modifier = Modifier.height(28.dp).clip(RoundedCornerShape(4.dp)).background(if (isTabSelected) AppSettings.accentColor else Color.Transparent).clickable { activeControlTab = tabName }.padding(horizontal = 12.dp), contentAlignment = Alignment.Center) { Text(text = tabName, color = if (isTabSelected) Color.White else Color.Gray, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Dispatches on the tab name string. A name with no matching branch renders an empty
            // body. Most tabs receive onSaveToHistory so they can record history around their own
            // edits.
            when (activeControlTab) {
                "Font" -> TextFontTab(
                    textVal = textVal, onTextChange = onTextChange,
                    textFontFamily = textFontFamily, onFontFamilyChange = onFontFamilyChange,
                    textFontStyle = textFontStyle, onFontStyleChange = onFontStyleChange,
                    fontSize = fontSize, onSizeChange = onSizeChange,
                    onSaveToHistory = onSaveToHistory
                )
                "Style" -> TextStyleTab(
                    textColor = textColor, onColorChange = onColorChange,
                    opacity = opacity, onOpacityChange = onOpacityChange,
                    textTransform = curTransform, onTransformChange = onTextTransformChange,
                    underline = curUnderline, onUnderlineChange = onUnderlineChange,
                    strikethrough = curStrikethrough, onStrikethroughChange = onStrikethroughChange,
                    strokeColor = strokeColor, onStrokeColorChange = onStrokeColorChange,
                    strokeWidth = strokeWidth, onStrokeWidthChange = onStrokeWidthChange,
                    bgColor = bgColor, onBgColorChange = onBgColorChange,
                    bgPaddingH = curBgPaddingH, onBgPaddingHChange = onTextBgPaddingHChange,
                    bgPaddingV = curBgPaddingV, onBgPaddingVChange = onTextBgPaddingVChange,
                    bgCornerRadius = curBgCornerRadius, onBgCornerRadiusChange = onTextBgCornerRadiusChange,
                    hasShadow = hasShadow, onHasShadowChange = onHasShadowChange,
                    shadowColor = shadowColor, onShadowColorChange = onShadowColorChange,
                    shadowDx = shadowDx, onShadowDxChange = onShadowDxChange,
                    shadowDy = shadowDy, onShadowDyChange = onShadowDyChange,
                    shadowRadius = shadowRadius, onShadowRadiusChange = onShadowRadiusChange,
                    onOpenColorPicker = { colorPicker.value = it },
                    onSaveToHistory = onSaveToHistory
                )
                "Spacing" -> TextSpacingTab(
                    textAlignment = textAlignment, onAlignmentChange = onAlignmentChange,
                    letterSpacing = letterSpacing, onLetterSpacingChange = onLetterSpacingChange,
                    lineHeight = lineHeight, onLineHeightChange = onLineHeightChange,
                    onSaveToHistory = onSaveToHistory
                )

                "Caption Style" -> CaptionStyleTab(
                    textBgStyle = selectedBgStyle,
                    onBgStyleChange = onTextBgStyleChange,
                    wordsPerCaption = wordsPerCaption,
                    onWantsWordsPerCaptionChange = { wordsPerCaption = it },
                    onSplitCaptionToWordByWord = onSplitCaptionToWordByWord,
                    onSaveToHistory = onSaveToHistory
                )

                "Animation" -> CaptionAnimationTab(
                    isCaptionLayer = isCaptionLayer,
                    captionHighlightType = highlightType,
                    onCaptionHighlightTypeChange = onHighlightTypeChange,
                    captionHighlightTextColor = highlightTextColor,
                    onCaptionHighlightTextColorChange = onHighlightTextColorChange,
                    captionHighlightColor = highlightColor,
                    onCaptionHighlightColorChange = onHighlightColorChange,
                    onSaveToHistory = onSaveToHistory
                )
                "Transform" -> TextTransformTab(
                    posX = posX, onPosXChange = onPosXChange,
                    posY = posY, onPosYChange = onPosYChange,
                    rotation = rotation, onRotationChange = onRotationChange,
                    opacity = opacity, onOpacityChange = onOpacityChange
                )
                "Preset" -> TextPresetTab()

                "Cap Preset" -> CaptionPresetTab(
                    isCaptionLayer = isCaptionLayer,
                    onColorChange = onColorChange,
                    onBgColorChange = onBgColorChange,
                    onBgPaddingHChange = onTextBgPaddingHChange,
                    onBgPaddingVChange = onTextBgPaddingVChange,
                    onBgCornerRadiusChange = onTextBgCornerRadiusChange,
                    onBgStyleChange = onTextBgStyleChange,
                    onFontFamilyChange = onFontFamilyChange,
                    onFontStyleChange = onFontStyleChange,
                    onStrokeColorChange = onStrokeColorChange,
                    onStrokeWidthChange = onStrokeWidthChange,
                    onHasShadowChange = onHasShadowChange,
                    onCaptionHighlightTypeChange = onHighlightTypeChange,
                    onCaptionHighlightColorChange = onHighlightColorChange,
                    onCaptionHighlightTextColorChange = onHighlightTextColorChange,
                    onSaveToHistory = onSaveToHistory
                )
            }

            // A divider separates the tab body from the apply-to-all action.
            Spacer(modifier = Modifier.height(14.dp))
            HorizontalDivider(thickness = 0.5.dp, color = Color(0xFF252530))
            Spacer(modifier = Modifier.height(10.dp))

            // Sends the current tab name unchanged to onApplyToAll. For example, "Spacing" is
            // passed as is while the label reads "Apply spacing to all", and "Cap Preset" is
            // labelled "Apply cap preset to all". The receiver decides what the name covers.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(Brush.horizontalGradient(colors = listOf(Color(0xFF1A2E1A), Color(0xFF0F2A18))))
                    .border(0.5.dp, Color(0xFF4CAF50).copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                    .clickable { onApplyToAll(activeControlTab) }
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                // The icon and label share one green tint, matching the button's border.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color(0xFF4CAF50))
                    Text(text = "Apply ${activeControlTab.lowercase()} to all", color = Color(0xFF4CAF50), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    // ── Universal Color Picker Dialog ─────────────────────────────────────
    TextColorPickerDialog(
        showCustomColorPickerFor = colorPicker.value,
        onDismiss = { colorPicker.value = null },
        currentColor = editingColor,
        onColorChange = onColorChange,
        onStrokeColorChange = onStrokeColorChange,
        onBgColorChange = onBgColorChange,
        onShadowColorChange = onShadowColorChange,
        onSaveToHistory = onSaveToHistory
    )
}
