/*
 * Renders a labelled horizontal row of fixed speed multipliers and highlights the one nearest the
 * current speed. Each call draws inside the caller's lazy item scope. speedVal is fixed when the
 * object is built, so the highlight shows the speed at that time. Tapping a chip first calls
 * onSaveToHistory and then calls onSpeedChange with that chip's multiplier.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings
import kotlin.math.abs

internal class SpeedQuickPresetsItem(
    private val speedVal: Float,
    private val onSaveToHistory: () -> Unit,
    private val onSpeedChange: (Float) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
            Text("Quick Presets", color = Color.Gray, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 2.dp, bottom = 6.dp))
            // Nine fixed multipliers from 0.25x to 8x, shown as chips from left to right in list
            // order.
            val presets = listOf(0.25f, 0.5f, 0.75f, 1.0f, 1.5f, 2.0f, 3.0f, 4.0f, 8.0f)
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // A chip is selected when speedVal lies within 0.05 of its preset. For example,
                // 1.03 selects 1.0x and 1.06 selects none. Presets are at least 0.25 apart, so at
                // most one chip matches.
                items(presets) { preset ->
                    val isSelected = abs(speedVal - preset) < 0.05f
                    // A selected chip gets a 20 percent alpha tint of the accent colour, and the
                    // others get a fixed dark fill.
                    val backgroundColor = if (isSelected) AppSettings.accentColor.copy(alpha = 0.2f) else Color(0xFF16161C)
                    val borderColor = if (isSelected) AppSettings.accentColor else Color(0xFF282834)
                    val textColor = if (isSelected) Color.White else Color.Gray
                    Box(
                        modifier = Modifier
                            .width(52.dp).height(28.dp)
                            .background(backgroundColor, RoundedCornerShape(4.dp))
                            .border(1.dp, borderColor, RoundedCornerShape(4.dp))
                            .clickable {
                                // The history callback runs before the new speed is sent, so
                                // anything it reads still holds the speed from before the tap.
                                onSaveToHistory()
                                onSpeedChange(preset)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // The label uses Float's default text, so 1.0f shows as 1.0x and 0.25f
                        // shows as 0.25x.
                        Text(text = "${preset}x", color = textColor, fontSize = 11.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium)
                    }
                }
            }
        }
    }
}
