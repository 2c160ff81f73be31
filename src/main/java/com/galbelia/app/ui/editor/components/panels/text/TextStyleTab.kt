/*
 * Renders the style tab of the text editing panel as a stateless Compose form: every style value
 * comes in as a parameter and every edit goes out through a matching callback, so the caller owns
 * the text's style. A local sub-tab selector picks one of four sections, Text, Stroke, Background
 * and Shadow, and only the chosen section is composed. Swatch, chip, toggle and switch taps call
 * onSaveToHistory before their change callback, while numeric rows hand their callbacks to
 * TextParameterRow unchanged. Each custom-colour button calls onOpenColorPicker with its section's
 * name, the same string as that section's sub-tab label.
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galbelia.app.data.AppSettings

/**
 * Style tab.
 * Sub-tabs for Text Color & Transforms, Stroke Color & Width,
 * Background Color & paddings, and drop Shadow settings.
 */
@Composable
fun TextStyleTab(
    textColor: Color,
    onColorChange: (Color) -> Unit,
    opacity: Float,
    onOpacityChange: (Float) -> Unit,
    textTransform: String,
    onTransformChange: (String) -> Unit,
    underline: Boolean,
    onUnderlineChange: (Boolean) -> Unit,
    strikethrough: Boolean,
    onStrikethroughChange: (Boolean) -> Unit,
    strokeColor: Color,
    onStrokeColorChange: (Color) -> Unit,
    strokeWidth: Float,
    onStrokeWidthChange: (Float) -> Unit,
    bgColor: Color,
    onBgColorChange: (Color) -> Unit,
    bgPaddingH: Float,
    onBgPaddingHChange: (Float) -> Unit,
    bgPaddingV: Float,
    onBgPaddingVChange: (Float) -> Unit,
    bgCornerRadius: Float,
    onBgCornerRadiusChange: (Float) -> Unit,
    hasShadow: Boolean,
    onHasShadowChange: (Boolean) -> Unit,
    shadowColor: Color,
    onShadowColorChange: (Color) -> Unit,
    shadowDx: Float,
    onShadowDxChange: (Float) -> Unit,
    shadowDy: Float,
    onShadowDyChange: (Float) -> Unit,
    shadowRadius: Float,
    onShadowRadiusChange: (Float) -> Unit,
    onOpenColorPicker: (String) -> Unit,
    onSaveToHistory: () -> Unit
) {
    // The shown section lives only in this composable, not in the caller. remember keeps it across
    // recompositions but not once TextStyleTab leaves the composition, so the tab comes back on
    // "Text". The value must equal one of the four labels exactly, because the when below matches
    // on the same strings and composes nothing for any other value.
    val activeSubTab = remember { mutableStateOf("Text") }

    // Content is top-aligned and start-aligned, so sections of different heights leave the
    // switcher in place when the user changes tabs.
    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // STYLE SUB-TABS SWITCHER
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp)
                .background(Color(0xFF18181F), RoundedCornerShape(4.dp))
                .border(1.dp, Color(0xFF2E2E38), RoundedCornerShape(4.dp))
                .padding(2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The four labels are also the state values. Adding a section means adding its label
            // here and a when branch with the identical string below. Changing the spelling in
            // only one of the two places leaves that tab blank.
            listOf("Text", "Stroke", "Background", "Shadow").forEach { labelValue ->
                val isActive = activeSubTab.value == labelValue
                // weight(1f) splits the row evenly, so each of the four tabs gets a quarter of the
                // width left after the three 4 dp gaps. clip comes before background and
                // clickable, so both the fill and the touch ripple follow the rounded shape. Only
                // the active tab gets a fill and a 1 dp border. Tapping a tab changes only local
                // state and does not call onSaveToHistory.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(28.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(if (isActive) Color(0xFF1E1E26) else Color.Transparent)
                        .border(
                            width = if (isActive) 1.dp else 0.dp,
                            color = if (isActive) Color(0xFF2E2E38) else Color.Transparent,
                            shape = RoundedCornerShape(4.dp)
                        )
                        .clickable { activeSubTab.value = labelValue },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = labelValue,
                        color = if (isActive) Color.White else Color.Gray,
                        fontSize = 11.sp,
                        fontWeight = if (isActive) FontWeight.Bold else FontWeight.Medium
                    )
                }
            }
        }

        // Only the branch matching activeSubTab is composed. State remembered inside a branch,
        // such as each palette's rememberScrollState, is dropped when the user switches tabs, so a
        // palette scrolled sideways is back at its start when its tab is reopened.
        when (activeSubTab.value) {
            "Text" -> {
                // TEXT COLOR PALETTE
                Text(
                    text = "Text Color",
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = Color.Gray,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
                
                // The swatch row scrolls sideways. It holds nine presets plus the custom button,
                // ten 28 dp circles (280 dp) with nine 8 dp gaps (72 dp), 352 dp in all, so it
                // still fits a narrower panel. The bottom padding comes after horizontalScroll in
                // the chain, so it belongs to the scrolled content.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Selection below is exact Color equality with textColor. A colour chosen
                    // through the custom picker that is not in this list leaves every swatch
                    // without a selection ring.
                    val presets = listOf(
                        Color.White,
                        Color(0xFFFFD700),
                        Color(0xFFFF5252),
                        Color(0xFFFF4081),
                        Color(0xFFE040FB),
                        Color(0xFF40C4FF),
                        Color(0xFF69F0AE),
                        Color(0xFFFFAB40),
                        Color(0xFF1E1E26)
                    )
                    presets.forEach { color ->
                        val isSelected = textColor == color
                        // The selected swatch gets a 2 dp border in the app accent colour and the
                        // others a 1 dp border, so even a swatch close to the panel colour keeps a
                        // visible outline.
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(color)
                                .border(
                                    width = if (isSelected) 2.dp else 1.dp,
                                    color = if (isSelected) AppSettings.accentColor else Color(0xFF2E2E38),
                                    shape = CircleShape
                                )
                                .clickable {
                                    // onSaveToHistory runs before onColorChange, so it is called
                                    // while the previous textColor is still the current value.
                                    // Every swatch, transform chip, format toggle and the shadow
                                    // switch in this tab use the same save-then-change order.
                                    // Tapping the swatch that is already selected still saves and
                                    // sends the same colour again.
                                    onSaveToHistory()
                                    onColorChange(color)
                                }
                        )
                    }

                    // CUSTOM COLOR BUTTON
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF18181F))
                            .border(1.dp, Color(0xFF2E2E38), CircleShape)
                            .clickable { onOpenColorPicker("Text") },
                        contentAlignment = Alignment.Center
                    ) {
                        // The plus icon is the circle's only content, and its contentDescription
                        // names the button for accessibility services. The surrounding clickable
                        // passes "Text" to onOpenColorPicker and does not call onSaveToHistory
                        // itself.
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = "Custom Color",
                            modifier = Modifier.size(16.dp),
                            tint = Color.Gray
                        )
                    }
                }

                // OPACITY SLIDER
                TextParameterRow(
                    label = "Opacity",
                    value = opacity,
                    onValueChange = onOpacityChange,
                    valueRange = 0f..100f,
                    unit = "%",
                    onReset = { onOpacityChange(100f) },
                    propName = "opacityVal",
                    stepValue = 0.15f
                )

                // The opacity row above works in percent, from 0 to 100, and its reset sends 100.
                // The other sections' rows use pixel units instead. Fixed 6 dp spacers separate
                // the stacked rows in every section.
                Spacer(modifier = Modifier.height(6.dp))

                // TRANSFORM CASINGS (Aa, ABC, abc, Ab)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The 68 dp label width matches the "Format" label below, so both button
                    // groups start at the same horizontal position.
                    Text(
                        text = "Transform",
                        modifier = Modifier.width(68.dp),
                        color = Color.Gray,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each pair holds a stored value and a display label. The first element is
                        // compared with textTransform and sent to onTransformChange. The second is
                        // a short casing sample shown on the chip. A textTransform that matches
                        // none of the four values leaves every chip unselected.
                        val transforms = listOf(
                            "None" to "Aa",
                            "Uppercase" to "ABC",
                            "Lowercase" to "abc",
                            "Capitalize" to "Ab"
                        )
                        transforms.forEach { (value, displayLabel) ->
                            val isSelected = textTransform == value
                            // clickable comes before padding in the chain, so the padded area is
                            // part of the tap target. The selected chip's fill and border both use
                            // the accent colour, and its label turns white and bold.
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(if (isSelected) AppSettings.accentColor else Color(0xFF18181F))
                                    .border(
                                        1.dp,
                                        if (isSelected) AppSettings.accentColor else Color(0xFF2E2E38),
                                        RoundedCornerShape(4.dp)
                                    )
                                    .clickable {
                                        // Tapping the chip that is already selected still records
                                        // history and sends the same value again. There is no
                                        // early return for an unchanged selection.
                                        onSaveToHistory()
                                        onTransformChange(value)
                                    }
                                    .padding(horizontal = 9.dp, vertical = 4.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = displayLabel,
                                    color = if (isSelected) Color.White else Color.Gray,
                                    fontSize = 11.sp,
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(6.dp))

                // FORMAT SWITCHES (Underline & Strikethrough)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "Format",
                        modifier = Modifier.width(68.dp),
                        color = Color.Gray,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The underline toggle's look depends only on the underline parameter. It
                        // shows the new state only after the caller feeds the updated value back
                        // in.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(if (underline) AppSettings.accentColor else Color(0xFF18181F))
                                .border(
                                    1.dp,
                                    if (underline) AppSettings.accentColor else Color(0xFF2E2E38),
                                    RoundedCornerShape(4.dp)
                                )
                                .clickable {
                                    // The callback receives the negation of the underline value
                                    // captured at this composition. A tap while it is false sends
                                    // true.
                                    onSaveToHistory()
                                    onUnderlineChange(!underline)
                                }
                                .padding(horizontal = 12.dp, vertical = 4.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The "U" glyph is always drawn underlined, whatever the state, so the
                            // button previews its own effect. Only its colour shows whether the
                            // toggle is on.
                            Text(
                                text = "U",
                                color = if (underline) Color.White else Color.Gray,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                textDecoration = TextDecoration.Underline
                            )
                        }
                        // The strikethrough toggle follows the underline pattern: it is styled
                        // from strikethrough and reports the negation of that parameter after
                        // saving history.
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(4.dp))
                                .background(if (strikethrough) AppSettings.accentColor else Color(0xFF18181F))
                                .border(
                                    1.dp,
                                    if (strikethrough) AppSettings.accentColor else Color(0xFF2E2E38),
                                    RoundedCornerShape(4.dp)
                                )
                                .clickable {
                                    onSaveToHistory()
                                    onStrikethroughChange(!strikethrough)
                                }
                                .padding(horizontal = 12.dp, vertical = 4.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The "S" glyph always carries LineThrough, as the "U" glyph always
                            // carries Underline.
                            Text(
                                text = "S",
                                color = if (strikethrough) Color.White else Color.Gray,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold,
                                textDecoration = TextDecoration.LineThrough
                            )
                        }
                    }
                }
            }

            "Stroke" -> {
                Text(
                    text = "Stroke Color",
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = Color.Gray,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Color.Transparent comes first as the choice that removes the stroke colour.
                    // The Stroke Width row below spans 0 to 20 px and its reset sends 0.
                    val strokePalette = listOf(
                        Color.Transparent, // Allow removing stroke
                        Color.Black,
                        Color.White,
                        Color(0xFFFF5252),
                        Color(0xFFFFD700),
                        Color(0xFF40C4FF),
                        Color(0xFF69F0AE),
                        Color(0xFFE040FB)
                    )
                    strokePalette.forEach { color ->
                        val isSelected = strokeColor == color
                        // A transparent fill would draw nothing, so this swatch is filled with the
                        // same colour as the custom-colour button instead. Its selection is still
                        // tested against Color.Transparent itself, and only the fill shown on
                        // screen is substituted.
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(if (color == Color.Transparent) Color(0xFF18181F) else color)
                                .border(
                                    width = if (isSelected) 2.dp else 1.dp,
                                    color = if (isSelected) AppSettings.accentColor else Color(0xFF2E2E38),
                                    shape = CircleShape
                                )
                                .clickable {
                                    // Choosing the transparent swatch is saved to history and
                                    // reported like any other colour.
                                    onSaveToHistory()
                                    onStrokeColorChange(color)
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // The ✕ mark appears only on the transparent swatch, so it stays
                            // distinguishable from an empty circle.
                            if (color == Color.Transparent) {
                                Text("✕", color = Color.Gray, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }

                    // CUSTOM COLOR STROKE PICKER BUTTON
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF18181F))
                            .border(1.dp, Color(0xFF2E2E38), CircleShape)
                            .clickable { onOpenColorPicker("Stroke") },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = "Custom Color",
                            modifier = Modifier.size(16.dp),
                            tint = Color.Gray
                        )
                    }
                }

                // STROKE THICKNESS
                TextParameterRow(
                    label = "Stroke Width",
                    value = strokeWidth,
                    onValueChange = onStrokeWidthChange,
                    valueRange = 0f..20f,
                    unit = " px",
                    onReset = { onStrokeWidthChange(0f) },
                    propName = "other",
                    stepValue = 0.05f
                )
            }

            "Background" -> {
                Text(
                    text = "Background Color",
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = Color.Gray,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )

                // This row uses the same scroll and padding order as the text palette, with its
                // own scroll state that resets when the tab changes.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(bottom = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The background palette handles Color.Transparent as the stroke palette does,
                    // drawn with a substitute fill and a ✕ mark. Selection is again exact
                    // equality, here with bgColor.
                    val bgPalette = listOf(
                        Color.Transparent,
                        Color.Black,
                        Color(0x80000000),
                        Color.White,
                        Color(0xFFFF5252),
                        Color(0xFFFFD700),
                        Color(0xFF40C4FF),
                        Color(0xFF8A2BE2)
                    )
                    // The loop body matches the stroke swatches, apart from comparing against
                    // bgColor and calling onBgColorChange.
                    bgPalette.forEach { color ->
                        val isSelected = bgColor == color
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(if (color == Color.Transparent) Color(0xFF18181F) else color)
                                .border(
                                    width = if (isSelected) 2.dp else 1.dp,
                                    color = if (isSelected) AppSettings.accentColor else Color(0xFF2E2E38),
                                    shape = CircleShape
                                )
                                .clickable {
                                    onSaveToHistory()
                                    onBgColorChange(color)
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            if (color == Color.Transparent) {
                                Text("✕", color = Color.Gray, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }

                    // CUSTOM COLOR BACKGROUND PICKER BUTTON
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .clip(CircleShape)
                            .background(Color(0xFF18181F))
                            .border(1.dp, Color(0xFF2E2E38), CircleShape)
                            .clickable { onOpenColorPicker("Background") },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = "Custom Color",
                            modifier = Modifier.size(16.dp),
                            tint = Color.Gray
                        )
                    }
                }

                // Padding X spans 0 to 60 px and its reset sends 12. Padding Y and Corner Radius
                // below span 0 to 40 px and reset to 6 and 8. Every reset value lies inside its
                // row's range.
                TextParameterRow(
                    label = "Padding X",
                    value = bgPaddingH,
                    onValueChange = onBgPaddingHChange,
                    valueRange = 0f..60f,
                    unit = " px",
                    onReset = { onBgPaddingHChange(12f) },
                    propName = "other",
                    stepValue = 0.1f
                )

                Spacer(modifier = Modifier.height(6.dp))

                // The vertical padding has a smaller upper bound, 40, than the horizontal one, 60.
                // Its reset sends 6.
                TextParameterRow(
                    label = "Padding Y",
                    value = bgPaddingV,
                    onValueChange = onBgPaddingVChange,
                    valueRange = 0f..40f,
                    unit = " px",
                    onReset = { onBgPaddingVChange(6f) },
                    propName = "other",
                    stepValue = 0.1f
                )

                Spacer(modifier = Modifier.height(6.dp))

                // The corner radius shares the 0 to 40 px range. Its reset sends 8, so a reset
                // gives rounded corners rather than square ones.
                TextParameterRow(
                    label = "Corner Radius",
                    value = bgCornerRadius,
                    onValueChange = onBgCornerRadiusChange,
                    valueRange = 0f..40f,
                    unit = " px",
                    onReset = { onBgCornerRadiusChange(8f) },
                    propName = "other",
                    stepValue = 0.1f
                )
            }

            "Shadow" -> {
                // DROP SHADOW TOGGLE
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This label is white and larger (12 sp) than the gray 10 sp section captions.
                    // It marks the switch as the section's main control.
                    Text(
                        text = "Enable Shadow",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The Switch passes its new checked state as it, and history is saved before
                    // onHasShadowChange. The track uses the app accent colour when the switch is
                    // on.
                    Switch(
                        checked = hasShadow,
                        onCheckedChange = { 
                            onSaveToHistory()
                            onHasShadowChange(it) 
                        },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = AppSettings.accentColor
                        )
                    )
                }

                // With hasShadow false, the colour, offset and blur controls are not composed at
                // all. shadowColor, shadowDx, shadowDy and shadowRadius still arrive as
                // parameters, and nothing here changes them, so the controls show the caller's
                // current values when the shadow is switched back on.
                if (hasShadow) {
                    Text(
                        text = "Shadow Color",
                        modifier = Modifier.padding(bottom = 6.dp),
                        color = Color.Gray,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )

                    // Six presets plus the custom button. The custom button passes "Shadow" to
                    // onOpenColorPicker.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(bottom = 12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Unlike the stroke and background palettes, this one has no transparent
                        // entry and no ✕ swatch, because the switch above turns the shadow off.
                        // Named Color constants and hex values are both matched against
                        // shadowColor with ==.
                        val shadowPalette = listOf(
                            Color.Black,
                            Color(0x80000000),
                            Color.Red,
                            Color.Blue,
                            Color.Yellow,
                            Color.Magenta
                        )
                        shadowPalette.forEach { color ->
                            val isSelected = shadowColor == color
                            Box(
                                modifier = Modifier
                                    .size(28.dp)
                                    .clip(CircleShape)
                                    .background(color)
                                    .border(
                                        width = if (isSelected) 2.dp else 1.dp,
                                        color = if (isSelected) AppSettings.accentColor else Color(0xFF2E2E38),
                                        shape = CircleShape
                                    )
                                    .clickable {
                                        // Uses the same save-then-change order as the other
                                        // swatches, so the previous shadowColor is still current
                                        // when onSaveToHistory runs.
                                        onSaveToHistory()
                                        onShadowColorChange(color)
                                    }
                            )
                        }

                        // CUSTOM COLOR SHADOW PICKER BUTTON
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF18181F))
                                .border(1.dp, Color(0xFF2E2E38), CircleShape)
                                .clickable { onOpenColorPicker("Shadow") },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Add,
                                contentDescription = "Custom Color",
                                modifier = Modifier.size(16.dp),
                                tint = Color.Gray
                            )
                        }
                    }

                    // SHADOW DX, DY AND RADIUS ADJUSTERS
                    TextParameterRow(
                        label = "Offset X",
                        value = shadowDx,
                        onValueChange = onShadowDxChange,
                        valueRange = -30f..30f,
                        unit = " px",
                        onReset = { onShadowDxChange(2f) },
                        propName = "other",
                        stepValue = 0.1f
                    )

                    Spacer(modifier = Modifier.height(6.dp))

                    // Both offsets range from -30 to 30 px, so negative values are allowed and the
                    // shadow can fall on either side. Offset X and Offset Y both reset to 2.
                    TextParameterRow(
                        label = "Offset Y",
                        value = shadowDy,
                        onValueChange = onShadowDyChange,
                        valueRange = -30f..30f,
                        unit = " px",
                        onReset = { onShadowDyChange(2f) },
                        propName = "other",
                        stepValue = 0.1f
                    )

                    Spacer(modifier = Modifier.height(6.dp))

                    // The blur radius has a lower bound of 0, so negative blur values cannot be
                    // chosen. Its reset sends 4.
                    TextParameterRow(
                        label = "Blur Radius",
                        value = shadowRadius,
                        onValueChange = onShadowRadiusChange,
                        valueRange = 0f..40f,
                        unit = " px",
                        onReset = { onShadowRadiusChange(4f) },
                        propName = "other",
                        stepValue = 0.1f
                    )
                }
            }
        }
    }
}
