/*
 * Draws one tappable preset cell in a lazy grid, with a small curve canvas above the preset name.
 * The caller owns the four float states and the auto-apply flag, and every cell shares them. Each
 * recomposition compares those states with the preset's values, so a change made elsewhere moves
 * the highlight to the matching cell. A click passes the preset, the states, the flag and
 * onApplyCurve to applyPreset, which decides what changes.
 */
package com.galbelia.app.ui.editor.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings

@Composable
internal fun LazyGridItemScope.FlowPresetGridItem(
    preset: FlowPreset,
    cp1xState: MutableState<Float>,
    cp1yState: MutableState<Float>,
    cp2xState: MutableState<Float>,
    cp2yState: MutableState<Float>,
    onApplyCurve: (Float, Float, Float, Float) -> Unit,
    autoApplyState: MutableState<Boolean>
) {
    // This is exact float equality on all four values, so a preset counts as selected only when
    // every state holds exactly its number. For example, 0.25f against 0.2500001f is not selected.
    val isSelected =
        cp1xState.value == preset.cp1x && cp1yState.value == preset.cp1y &&
        cp2xState.value == preset.cp2x && cp2yState.value == preset.cp2y

    // The cell fills its grid column's width, and aspectRatio 0.9 sets the height from it, so a
    // 90dp-wide cell is 100dp tall. The background and border colours both switch on isSelected.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.9f)
            .background(
                if (isSelected) Color(0xFF262636) else Color(0xFF1A1A24),
                RoundedCornerShape(4.dp)
            )
            .border(
                1.dp,
                if (isSelected) AppSettings.accentColor else Color(0xFF282836),
                RoundedCornerShape(4.dp)
            )
            .clickable {
                // Every state and the auto-apply flag go along with the preset, so any update to
                // the curve values or call to onApplyCurve happens inside applyPreset and not in
                // this click handler.
                applyPreset(
                    preset,
                    onApplyCurve,
                    cp1xState,
                    cp1yState,
                    cp2xState,
                    cp2yState,
                    autoApplyState
                )
            }
            .padding(2.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Mini Curve Box
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(2.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The enclosing Box has weight 1f, so this canvas takes all the cell height the name
            // label leaves over.
            Canvas(modifier = Modifier.fillMaxSize()) {
                // isSelected is passed in so the curve drawing can follow the same selection as
                // the cell frame and the label.
                drawPresetCurve(preset, isSelected)
            }
        }

        // maxLines = 1 keeps a long name on one line, so the label height, and with it the curve
        // area above, stays the same across cells.
        Text(
            text = preset.name,
            color = if (isSelected) AppSettings.accentColor else Color.Gray,
            fontSize = 8.sp,
            maxLines = 1
        )
    }
}
