/*
 * Paints a checkerboard behind a composable's content by tiling squares of two alternating colors
 * over the whole drawing area; the square size is given in dp and converted to pixels at draw
 * time.
 */
package com.galbelia.app.ui.editor.utils

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.ceil

fun Modifier.checkerboardBackground(
    squareSize: Dp = 12.dp,
    color1: Color = Color(0xFF1E1E1E),
    color2: Color = Color(0xFF141414)
): Modifier = this.drawBehind {
    val squareSizePx = squareSize.toPx()
    // Rounding up covers the leftover strip, e.g. a 100px width with 30px squares gives 4 columns,
    // and the last one is drawn partly outside the bounds.
    val cols = ceil(size.width / squareSizePx).toInt()
    val rows = ceil(size.height / squareSizePx).toInt()
    
    for (row in 0 until rows) {
        for (col in 0 until cols) {
            val color = if ((row + col) % 2 == 0) color1 else color2
            drawRect(
                color = color,
                topLeft = Offset(col * squareSizePx, row * squareSizePx),
                size = Size(squareSizePx, squareSizePx)
            )
        }
    }
}
