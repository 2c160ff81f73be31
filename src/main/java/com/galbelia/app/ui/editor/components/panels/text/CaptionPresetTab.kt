/*
 * Shows caption layers a row of style preset cards that scrolls sideways, built from
 * captionPresetsList, and shows other layers a notice instead. The component keeps no layer state
 * of its own. Tapping a card calls onSaveToHistory first, then passes each of the preset's
 * fourteen style values to its own callback. The caller decides what each update does to the
 * layer.
 */
package com.galbelia.app.ui.editor.components.panels.text

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each callback takes one preset field as it is, with no conversion. Every one of them runs only
 * from a card's click handler.
 */
@Composable
fun CaptionPresetTab(
    isCaptionLayer: Boolean,
    onColorChange: (Color) -> Unit,
    onBgColorChange: (Color) -> Unit,
    onBgPaddingHChange: (Float) -> Unit,
    onBgPaddingVChange: (Float) -> Unit,
    onBgCornerRadiusChange: (Float) -> Unit,
    onBgStyleChange: (String) -> Unit,
    onFontFamilyChange: (String) -> Unit,
    onFontStyleChange: (String) -> Unit,
    onStrokeColorChange: (Color) -> Unit,
    onStrokeWidthChange: (Float) -> Unit,
    onHasShadowChange: (Boolean) -> Unit,
    onCaptionHighlightTypeChange: (String) -> Unit,
    onCaptionHighlightColorChange: (Color) -> Unit,
    onCaptionHighlightTextColorChange: (Color) -> Unit,
    onSaveToHistory: () -> Unit
) {
    // When this is false, no card is built, so no callback can fire from this component.
    if (isCaptionLayer) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF18181F), RoundedCornerShape(8.dp))
                .border(1.dp, Color(0xFF2E2E38), RoundedCornerShape(8.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("Caption Style Presets", color = Color.Gray, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            // Each card is 110.dp wide with 10.dp gaps, so a few presets already run past a narrow
            // panel. The remembered scroll state keeps the offset across recompositions.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Cards follow the list's order. If the list is empty, only the header text shows.
                captionPresetsList.forEach { preset ->
                    Box(
                        modifier = Modifier
                            .width(110.dp)
                            .height(72.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color(0xFF1A1A22))
                            .border(1.dp, Color(0xFF2E2E38), RoundedCornerShape(8.dp))
                            .clickable {
                                // This runs before any setter, so whatever it records reflects the
                                // style from before the preset.
                                onSaveToHistory()
                                // The fields go out one by one in this fixed order. The caller
                                // gets fourteen separate updates, not one combined change, and
                                // every field is overwritten even when it already matches.
                                onColorChange(preset.textColor)
                                onBgColorChange(preset.textBgColor)
                                onBgPaddingHChange(preset.textBgPaddingH)
                                onBgPaddingVChange(preset.textBgPaddingV)
                                onBgCornerRadiusChange(preset.textBgCornerRadius)
                                onBgStyleChange(preset.textBgStyle)
                                onFontFamilyChange(preset.textFontFamily)
                                onFontStyleChange(preset.textFontStyle)
                                onStrokeColorChange(preset.textStrokeColor)
                                onStrokeWidthChange(preset.textStrokeWidth)
                                onHasShadowChange(preset.textHasShadow)
                                onCaptionHighlightTypeChange(preset.captionHighlightType)
                                onCaptionHighlightColorChange(preset.captionHighlightColor)
                                onCaptionHighlightTextColorChange(preset.captionHighlightTextColor)
                            }
                            .padding(8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            // The preview shows only the preset's text colour and background. Font
                            // family is always SansSerif here, and stroke, shadow and highlight
                            // settings are not drawn.
                            Text(
                                text = "Aa",
                                color = preset.textColor,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.SansSerif,
                                modifier = Modifier.then(
                                    if (preset.textBgColor != Color.Transparent) {
                                        // The preview's corner radius is half the preset's value,
                                        // scaled to the small sample. For example, a
                                        // textBgCornerRadius of 12 gives 6.dp corners.
                                        Modifier.background(preset.textBgColor, RoundedCornerShape(preset.textBgCornerRadius.dp / 2))
                                            .padding(horizontal = 4.dp, vertical = 2.dp)
                                    } else {
                                        // A transparent background adds no modifier, so the sample
                                        // has no extra padding around it.
                                        Modifier
                                    }
                                )
                            )
                            Spacer(Modifier.height(4.dp))
                            // The preset's name appears under the sample as the card's only label.
                            Text(
                                text = preset.name,
                                color = Color.LightGray,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                }
            }
        }
    } else {
        // This replaces the whole panel for non-caption layers.
        TextTabNotice("Caption presets are available for caption layers.")
    }
}
