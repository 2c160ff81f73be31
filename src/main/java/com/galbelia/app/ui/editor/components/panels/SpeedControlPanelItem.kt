/*
 * Renders a labelled, sideways-scrolling row of fixed-size speed preset tiles as one item of a
 * lazy list, since it is an extension on LazyItemScope. The preset names come from a fixed local
 * list. No selection state is held here; each tile only reports a tap upward through the callback.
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Speed ramp presets strip shown inside the speed panel; tapping a preset calls [onToggleSpeedGraphCurve].
 */
@Composable
internal fun LazyItemScope.SpeedControlPanelItem(
    onToggleSpeedGraphCurve: (Boolean) -> Unit,
) {
    // The order here is the on-screen order from left to right, one tile per entry, so seven tiles
    // in all.
    val presets = listOf("Custom", "Hero Time", "Bullet Time", "Montage", "Jump Cut", "Flash In", "Flash Out")

    // Filling the full width gives the nested LazyRow the parent item's whole width, so the tiles
    // scroll sideways instead of being squeezed.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Speed Ramp Presets",
            color = Color.Gray,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 2.dp, bottom = 6.dp),
        )
        // Tiles sit 8.dp apart, so seven 72.dp tiles span 7×72 + 6×8 = 552.dp of scrollable width.
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every tile passes true to the callback, whichever preset is tapped; the preset
            // string is used only as the label.
            items(presets) { preset ->
                Box(
                    modifier = Modifier
                        .width(72.dp)
                        .height(52.dp)
                        .background(Color(0xFF16161C), RoundedCornerShape(6.dp))
                        .border(1.dp, Color(0xFF282834), RoundedCornerShape(6.dp))
                        .clickable { onToggleSpeedGraphCurve(true) }
                        .padding(6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // After 6.dp padding on each side, the 72.dp by 52.dp box leaves 60.dp by
                    // 40.dp, so two-word names like "Bullet Time" can wrap onto a second centred
                    // line.
                    Text(
                        text = preset,
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
