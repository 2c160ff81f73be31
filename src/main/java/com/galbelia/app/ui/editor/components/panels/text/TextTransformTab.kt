/*
 * Draws a stateless editing panel of four TextParameterRow controls for a text element's
 * horizontal and vertical offset, rotation and opacity. The caller owns every value and gets each
 * change through the matching callback, so the panel keeps no state of its own.
 */
package com.galbelia.app.ui.editor.components.panels.text

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun TextTransformTab(
    posX: Float,
    onPosXChange: (Float) -> Unit,
    posY: Float,
    onPosYChange: (Float) -> Unit,
    rotation: Float,
    onRotationChange: (Float) -> Unit,
    opacity: Float,
    onOpacityChange: (Float) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each reset lambda passes its default through the same callback a drag uses, so the
        // caller's state stays the one store. The offsets default to 0 within ±600 px.
        TextParameterRow(
            label = "Position X Offset",
            value = posX,
            onValueChange = onPosXChange,
            valueRange = -600f..600f,
            unit = " px",
            onReset = { onPosXChange(0f) },
            propName = "posX",
            stepValue = 1.0f
        )
        Spacer(modifier = Modifier.height(12.dp))
        TextParameterRow(
            label = "Position Y Offset",
            value = posY,
            onValueChange = onPosYChange,
            valueRange = -600f..600f,
            unit = " px",
            onReset = { onPosYChange(0f) },
            propName = "posY",
            stepValue = 1.0f
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The range of −180° to 180° spans one full turn, with 0.5° steps.
        TextParameterRow(
            label = "Rotation",
            value = rotation,
            onValueChange = onRotationChange,
            valueRange = -180f..180f,
            unit = "°",
            onReset = { onRotationChange(0f) },
            propName = "rotationAngle",
            stepValue = 0.5f
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Opacity is a percentage from 0 to 100. Unlike the other rows, its reset sends 100, which
        // is fully opaque, rather than 0.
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
    }
}
