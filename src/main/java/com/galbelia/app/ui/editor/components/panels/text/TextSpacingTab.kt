/*
 * Lays out the spacing controls in one column: a labelled row of three alignment chips, then two
 * TextParameterRow rows for letter spacing and line height, 12dp apart. The highlighted chip is
 * worked out on each composition from the incoming textAlignment. So the display follows the
 * caller's value, and it changes only when the caller passes a new value back.
 */
package com.galbelia.app.ui.editor.components.panels.text

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings

/**
 * Spacing tab: alignment, letter spacing (in ems, as the baked text reads it) and line height (a
 * multiple of the font's line). Holds no state; every change, reset included, goes back through its
 * callback, and alignment picks save history first like the other tabs.
 */
@Composable
fun TextSpacingTab(
    textAlignment: String,
    onAlignmentChange: (String) -> Unit,
    letterSpacing: Float,
    onLetterSpacingChange: (Float) -> Unit,
    lineHeight: Float,
    onLineHeightChange: (Float) -> Unit,
    onSaveToHistory: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The fixed 68dp label width makes the chips start at the same x whatever the label's
            // length.
            Text(text = "Alignment", modifier = Modifier.width(68.dp), color = Color.Gray, fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // The values the baked text knows; any other value is drawn centred.
                listOf("Left", "Center", "Right").forEach { value ->
                    val isSelected = textAlignment == value
                    // Selection is an exact, case-sensitive string match, so a value such as
                    // "center" or "Justify" leaves no chip highlighted. The clip comes before the
                    // background and the click, so the fill and the ripple keep the 4dp rounded
                    // corners.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(if (isSelected) AppSettings.accentColor else Color(0xFF18181F))
                            .border(1.dp, if (isSelected) AppSettings.accentColor else Color(0xFF2E2E38), RoundedCornerShape(4.dp))
                            .clickable {
                                // History is saved before the new value goes out, so the saved
                                // state is the one an undo returns to. A click on the chip that is
                                // already selected still saves history and sends the same value
                                // again.
                                onSaveToHistory()
                                onAlignmentChange(value)
                            }
                            .padding(horizontal = 9.dp, vertical = 4.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(text = value, color = if (isSelected) Color.White else Color.Gray, fontSize = 11.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Both reset to the layer's defaults, 0 em and 1.2 lines.
        TextParameterRow(
            label = "Letter Spacing",
            value = letterSpacing,
            onValueChange = onLetterSpacingChange,
            valueRange = -0.5f..2f,
            unit = " em",
            onReset = { onLetterSpacingChange(0f) },
            propName = "textLetterSpacing",
            stepValue = 0.01f
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Neither row is handed onSaveToHistory, so in this tab only the alignment chips save
        // history. The resets go through the same change callbacks as the sliders, so the caller
        // cannot tell a reset from a drag to that value.
        TextParameterRow(
            label = "Line Height",
            value = lineHeight,
            onValueChange = onLineHeightChange,
            valueRange = 0.5f..3f,
            unit = "x",
            onReset = { onLineHeightChange(1.2f) },
            propName = "textLineHeight",
            stepValue = 0.01f
        )
    }
}
