/*
 * Shows a modal color picker for one text style target (text, stroke, background or shadow) and
 * sends every change live to that target's callback. Four remembered state values (hue,
 * saturation, value and alpha) drive everything: the saturation/value square, the hue and opacity
 * sliders, the hex and percent readouts, and the swatch row all read them, and every gesture
 * writes them. Each gesture then rebuilds an ARGB color and routes it through the same string
 * switch on the target name. State is seeded from the incoming color when the dialog opens.
 * Confirming calls the history callback before dismissing.
 */
package com.galbelia.app.ui.editor.components.panels.text

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.galbelia.app.data.AppSettings

@Composable
internal fun TextColorPickerDialog(
    showCustomColorPickerFor: String?,
    onDismiss: () -> Unit,
    currentColor: Color,
    onColorChange: (Color) -> Unit,
    onStrokeColorChange: (Color) -> Unit,
    onBgColorChange: (Color) -> Unit,
    onShadowColorChange: (Color) -> Unit,
    onSaveToHistory: () -> Unit
) {
    // A null target means the picker is closed, so nothing is composed. This return comes before
    // every remember call, so the HSV values and the saved list leave composition while the picker
    // is closed. They start again from their defaults the next time it opens.
    if (showCustomColorPickerFor == null) return

    // HSV tracking state
    var hsvHue by remember { mutableFloatStateOf(0f) }
    // Hue is in degrees from 0 to 360, while saturation, value and alpha are fractions from 0 to
    // 1. The defaults (0, 0, 1, 1) describe opaque white and only show until the effect below
    // overwrites them.
    var hsvSat by remember { mutableFloatStateOf(0f) }
    var hsvVal by remember { mutableFloatStateOf(1f) }
    var hsvAlpha by remember { mutableFloatStateOf(1f) }

    // Saved color history
    var savedColorsList by remember {
        // The palette starts with eight fixed colors and only ever grows through the add action.
        // Duplicates are filtered on exact color equality.
        mutableStateOf<List<Color>>(
            listOf(
                Color.Red, Color.Green, Color.Blue,
                Color.Yellow, Color.Cyan, Color.Magenta,
                Color.White, Color.Black
            )
        )
    }

    // Initialize tracker state from current color
    LaunchedEffect(showCustomColorPickerFor) {
        // The effect is keyed on the target name, so it seeds the state on first composition and
        // whenever the target changes. A later change to the current color alone does not re-seed
        // it.
        val hsv = FloatArray(3)
        // Each float channel is scaled to 0..255 and truncated, so 0.5 becomes 127 and 1.0 becomes
        // 255. The packed ARGB int is then split into hue, saturation and value in the array.
        android.graphics.Color.colorToHSV(
            android.graphics.Color.argb(
                (currentColor.alpha * 255).toInt(),
                (currentColor.red * 255).toInt(),
                (currentColor.green * 255).toInt(),
                (currentColor.blue * 255).toInt()
            ),
            hsv
        )
        hsvHue = hsv[0]
        hsvSat = hsv[1]
        hsvVal = hsv[2]
        // The HSV array carries no alpha, so opacity is copied straight from the float channel.
        hsvAlpha = currentColor.alpha
    }

    // The confirm button calls the history callback and then dismisses. The dismiss button, the
    // close glyph and a tap outside only dismiss. Colors already sent during dragging are not
    // rolled back by this composable.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title embeds the raw target name, so a target of "Stroke" reads "Stroke
                // Color Picker".
                Text(
                    text = "$showCustomColorPickerFor Color Picker", 
                    color = Color.White, 
                    fontSize = 12.sp, 
                    fontWeight = FontWeight.Bold
                )
                // The close glyph behaves like the dismiss button: it dismisses without calling
                // the history callback.
                Text(
                    text = "✕", 
                    color = Color.Gray, 
                    fontSize = 14.sp, 
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clickable { onDismiss() }
                        .padding(2.dp)
                )
            }
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // 1. Saturation/Value square
                var svSize by remember { mutableStateOf(IntSize.Zero) }
                // Saturation runs left to right and value runs top to bottom. The measured pixel
                // size captured here is what the gesture handlers divide by, so the layout
                // callback must report a size before input has any effect.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .border(1.dp, Color(0xFF2E2E38), RoundedCornerShape(4.dp))
                        .onGloballyPositioned { svSize = it.size }
                        .pointerInput(Unit) {
                            // The drag is consumed so enclosing containers do not also act on it.
                            // Both pointer handlers are keyed on Unit, so they are not restarted
                            // on recomposition. They read the delegated state variables, which
                            // give the current values at each event.
                            detectDragGestures { change, _ ->
                                change.consume()
                                // Input is ignored until layout has reported a non-zero size, so
                                // the divisions below never divide by zero.
                                if (svSize.width > 0 && svSize.height > 0) {
                                    // Positions outside the box are clamped, so dragging past an
                                    // edge pins the value to 0 or 1. On a 200 by 100 px box, a
                                    // point at (50, 25) gives saturation 0.25.
                                    hsvSat = (change.position.x / svSize.width).coerceIn(0f, 1f)
                                    // The y axis is inverted so the top means full brightness: y
                                    // 25 of height 100 gives value 1 − 0.25 = 0.75.
                                    hsvVal = 1f - (change.position.y / svSize.height).coerceIn(0f, 1f)
                                    // Hue and opacity are kept from state and only the two square
                                    // coordinates change. Alpha is truncated to 0..255, so 0.5
                                    // becomes 127.
                                    val picked = Color(
                                        android.graphics.Color.HSVToColor(
                                            (hsvAlpha * 255).toInt(),
                                            floatArrayOf(hsvHue, hsvSat, hsvVal)
                                        )
                                    )
                                    // Any target name other than these four matches no branch, so
                                    // the state moves but no callback receives the color.
                                    when (showCustomColorPickerFor) {
                                        "Text" -> onColorChange(picked)
                                        "Stroke" -> onStrokeColorChange(picked)
                                        "Background" -> onBgColorChange(picked)
                                        "Shadow" -> onShadowColorChange(picked)
                                    }
                                }
                            }
                        }
                        .pointerInput(Unit) {
                            // A drag only starts after the pointer has moved past touch slop, so
                            // this tap handler covers a touch that does not move. It uses the same
                            // mapping as the drag.
                            detectTapGestures(onTap = { offset ->
                                if (svSize.width > 0 && svSize.height > 0) {
                                    hsvSat = (offset.x / svSize.width).coerceIn(0f, 1f)
                                    hsvVal = 1f - (offset.y / svSize.height).coerceIn(0f, 1f)
                                    val picked = Color(
                                        android.graphics.Color.HSVToColor(
                                            (hsvAlpha * 255).toInt(),
                                            floatArrayOf(hsvHue, hsvSat, hsvVal)
                                        )
                                    )
                                    when (showCustomColorPickerFor) {
                                        "Text" -> onColorChange(picked)
                                        "Stroke" -> onStrokeColorChange(picked)
                                        "Background" -> onBgColorChange(picked)
                                        "Shadow" -> onShadowColorChange(picked)
                                    }
                                }
                            })
                        }
                ) {
                    // Two layers build the square. A white-to-hue horizontal gradient gives
                    // saturation. A transparent-to-black vertical gradient is multiplied over it,
                    // leaving the top row untouched and darkening the bottom row to black.
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // The base uses the current hue at full saturation and value, so the
                        // square redraws in a new hue whenever the hue slider moves.
                        val baseHueColor = Color(android.graphics.Color.HSVToColor(floatArrayOf(hsvHue, 1f, 1f)))
                        // Draw horizontal saturation gradient
                        drawRoundRect(
                            brush = Brush.horizontalGradient(listOf(Color.White, baseHueColor)),
                            cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx())
                        )
                        // Draw vertical value gradient
                        drawRoundRect(
                            brush = Brush.verticalGradient(listOf(Color.Transparent, Color.Black)),
                            cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
                            blendMode = BlendMode.Multiply
                        )
                        // Draw cursor handle
                        val cx = hsvSat * size.width
                        // This mirrors the inversion in the gesture handlers, so value 0.75 on a
                        // 100 px tall canvas puts the cursor 25 px from the top.
                        val cy = (1f - hsvVal) * size.height
                        // A black ring with a slightly smaller white ring inside keeps the cursor
                        // visible on both the light and the dark parts of the square.
                        drawCircle(
                            color = Color.Black,
                            radius = 5.dp.toPx(),
                            center = Offset(cx, cy),
                            style = Stroke(1.5.dp.toPx())
                        )
                        drawCircle(
                            color = Color.White,
                            radius = 4.dp.toPx(),
                            center = Offset(cx, cy),
                            style = Stroke(1.5.dp.toPx())
                        )
                    }
                }

                // 2. Hue slider
                var hSize by remember { mutableStateOf(IntSize.Zero) }
                // Horizontal position maps linearly onto 0..360 degrees of hue, and saturation,
                // value and alpha are kept.
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("Hue", color = Color.Gray, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .border(1.dp, Color(0xFF2E2E38), RoundedCornerShape(4.dp))
                            .onGloballyPositioned { hSize = it.size }
                            .pointerInput(Unit) {
                                detectDragGestures { change, _ ->
                                    change.consume()
                                    // Only the width is checked because the vertical position is
                                    // ignored on this slider.
                                    if (hSize.width > 0) {
                                        // The clamped fraction is scaled to degrees: x 100 on a
                                        // 300 px bar gives 1/3 × 360 = 120, which is green at full
                                        // saturation and value.
                                        hsvHue = (change.position.x / hSize.width).coerceIn(0f, 1f) * 360f
                                        val picked = Color(
                                            android.graphics.Color.HSVToColor(
                                                (hsvAlpha * 255).toInt(),
                                                floatArrayOf(hsvHue, hsvSat, hsvVal)
                                            )
                                        )
                                        when (showCustomColorPickerFor) {
                                            "Text" -> onColorChange(picked)
                                            "Stroke" -> onStrokeColorChange(picked)
                                            "Background" -> onBgColorChange(picked)
                                            "Shadow" -> onShadowColorChange(picked)
                                        }
                                    }
                                }
                            }
                            .pointerInput(Unit) {
                                detectTapGestures(onTap = { offset ->
                                    if (hSize.width > 0) {
                                        // Same mapping as the drag handler, for a touch that does
                                        // not move past touch slop.
                                        hsvHue = (offset.x / hSize.width).coerceIn(0f, 1f) * 360f
                                        val picked = Color(
                                            android.graphics.Color.HSVToColor(
                                                (hsvAlpha * 255).toInt(),
                                                floatArrayOf(hsvHue, hsvSat, hsvVal)
                                            )
                                        )
                                        when (showCustomColorPickerFor) {
                                            "Text" -> onColorChange(picked)
                                            "Stroke" -> onStrokeColorChange(picked)
                                            "Background" -> onBgColorChange(picked)
                                            "Shadow" -> onShadowColorChange(picked)
                                        }
                                    }
                                })
                            }
                    ) {
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            // Seven stops spaced evenly follow the hue circle in 60 degree steps.
                            // Red appears at both ends because 0 and 360 degrees are the same hue.
                            val hueColors = listOf(Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.Red)
                            drawRoundRect(
                                brush = Brush.horizontalGradient(hueColors),
                                cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx())
                            )
                            // Slider thumb
                            val hx = (hsvHue / 360f) * size.width
                            // The thumb x is the hue fraction of the width, the inverse of the
                            // gesture mapping, and it sits at mid-height of the bar.
                            drawCircle(
                                color = Color.White,
                                radius = 5.dp.toPx(),
                                center = Offset(hx, size.height / 2),
                                style = Stroke(1.5.dp.toPx())
                            )
                        }
                    }
                }

                // Opacity slider
                var aSize by remember { mutableStateOf(IntSize.Zero) }
                // Horizontal position maps linearly onto alpha 0..1, and hue, saturation and value
                // are kept.
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("Opacity", color = Color.Gray, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .border(1.dp, Color(0xFF2E2E38), RoundedCornerShape(4.dp))
                            .onGloballyPositioned { aSize = it.size }
                            .pointerInput(Unit) {
                                detectDragGestures { change, _ ->
                                    change.consume()
                                    if (aSize.width > 0) {
                                        // Alpha is the clamped fraction itself: x 60 on a 240 px
                                        // bar gives 0.25, which becomes 63 after scaling to 0..255
                                        // and truncating.
                                        hsvAlpha = (change.position.x / aSize.width).coerceIn(0f, 1f)
                                        val picked = Color(
                                            android.graphics.Color.HSVToColor(
                                                (hsvAlpha * 255).toInt(),
                                                floatArrayOf(hsvHue, hsvSat, hsvVal)
                                            )
                                        )
                                        when (showCustomColorPickerFor) {
                                            "Text" -> onColorChange(picked)
                                            "Stroke" -> onStrokeColorChange(picked)
                                            "Background" -> onBgColorChange(picked)
                                            "Shadow" -> onShadowColorChange(picked)
                                        }
                                    }
                                }
                            }
                            .pointerInput(Unit) {
                                detectTapGestures(onTap = { offset ->
                                    if (aSize.width > 0) {
                                        hsvAlpha = (offset.x / aSize.width).coerceIn(0f, 1f)
                                        val picked = Color(
                                            android.graphics.Color.HSVToColor(
                                                (hsvAlpha * 255).toInt(),
                                                floatArrayOf(hsvHue, hsvSat, hsvVal)
                                            )
                                        )
                                        when (showCustomColorPickerFor) {
                                            "Text" -> onColorChange(picked)
                                            "Stroke" -> onStrokeColorChange(picked)
                                            "Background" -> onBgColorChange(picked)
                                            "Shadow" -> onShadowColorChange(picked)
                                        }
                                    }
                                })
                            }
                    ) {
                        // Twenty-four equal vertical stripes alternate two dark tones behind the
                        // gradient, so transparency is visible. A 240 px bar gives 10 px stripes.
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            // Checkerboard pattern
                            val tileSize = size.width / 24
                            (0 until 24).forEach { i ->
                                val color = if (i % 2 == 0) Color(0xFF2E2E38) else Color(0xFF1E1E26)
                                drawRect(
                                    color = color,
                                    topLeft = Offset(i * tileSize, 0f),
                                    size = Size(tileSize, size.height)
                                )
                            }
                            // Gradient on top of checkerboard
                            val activeHSV = floatArrayOf(hsvHue, hsvSat, hsvVal)
                            // This overload has no alpha argument, so the result is fully opaque.
                            // The gradient therefore always runs from transparent to the opaque
                            // current color, whatever opacity is selected.
                            val activeColorOpaque = Color(android.graphics.Color.HSVToColor(activeHSV))
                            drawRect(
                                brush = Brush.horizontalGradient(listOf(Color.Transparent, activeColorOpaque))
                            )
                            // Slider thumb
                            val ax = hsvAlpha * size.width
                            // The thumb sits at the alpha fraction of the width, matching the
                            // mapping in the gesture handlers.
                            drawCircle(
                                color = Color.White,
                                radius = 5.dp.toPx(),
                                center = Offset(ax, size.height / 2),
                                style = Stroke(1.5.dp.toPx())
                            )
                        }
                    }
                }

                // 3. Dual display values: Hex Code & Transparency
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The label, the hex value and the percentage share the row in weights 1, 2.2
                    // and 1.3.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(24.dp)
                            .background(Color(0xFF1E1E26), RoundedCornerShape(4.dp))
                            .border(1.dp, Color(0xFF2E2E38), RoundedCornerShape(4.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("Hex", color = Color.Gray, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                    }
                    // The opaque ARGB int is masked to its low 24 bits, so alpha never appears.
                    // Hue 0 with saturation and value 1 gives 0xFFFF0000 masked to 0xFF0000, shown
                    // as "#FF0000".
                    val hexText = String.format(
                        "#%06X",
                        android.graphics.Color.HSVToColor(floatArrayOf(hsvHue, hsvSat, hsvVal)) and 0xFFFFFF
                    )
                    Box(
                        modifier = Modifier
                            .weight(2.2f)
                            .height(24.dp)
                            .background(Color(0xFF1E1E26), RoundedCornerShape(4.dp))
                            .border(1.dp, Color(0xFF2E2E38), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Text(hexText, color = Color.White, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                    }
                    Box(
                        modifier = Modifier
                            .weight(1.3f)
                            .height(24.dp)
                            .background(Color(0xFF1E1E26), RoundedCornerShape(4.dp))
                            .border(1.dp, Color(0xFF2E2E38), RoundedCornerShape(4.dp)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The percentage is truncated rather than rounded, so an alpha of 0.999
                        // shows 99%.
                        Text(
                            "${(hsvAlpha * 100).toInt()}%",
                            color = Color.White,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // 4. Saved colors quick palette
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The header pairs the label with an add action that appends the current
                    // color, alpha included.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("Saved colors:", color = Color.Gray, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                        Text(
                            "+ Add", 
                            color = AppSettings.accentColor, 
                            fontSize = 9.sp, 
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier
                                .clickable {
                                    // The color is built the same way as the gesture results, so
                                    // it equals what the target last received from a gesture.
                                    val newAdded = Color(
                                        android.graphics.Color.HSVToColor(
                                            (hsvAlpha * 255).toInt(),
                                            floatArrayOf(hsvHue, hsvSat, hsvVal)
                                        )
                                    )
                                    // Color equality compares every channel, so the same RGB with
                                    // a different alpha counts as a new entry. An exact repeat is
                                    // not appended.
                                    if (!savedColorsList.contains(newAdded)) {
                                        savedColorsList = savedColorsList + newAdded
                                    }
                                }
                                .padding(horizontal = 2.dp, vertical = 1.dp)
                        )
                    }

                    // The swatch row scrolls horizontally, so a growing palette never wraps or
                    // pushes the dialog wider.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Each swatch shows its stored color, with alpha applied over the dialog
                        // background.
                        savedColorsList.forEach { savedCol ->
                            Box(
                                modifier = Modifier
                                    .size(18.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(savedCol)
                                    .border(1.dp, Color(0xFF2E2E38), RoundedCornerShape(4.dp))
                                    .clickable {
                                        // Tapping a swatch first loads its color back into the HSV
                                        // state, so the square, the sliders and the readouts jump
                                        // to it. Channels are scaled and truncated as in the
                                        // opening effect.
                                        val hsvArr = FloatArray(3)
                                        android.graphics.Color.colorToHSV(
                                            android.graphics.Color.argb(
                                                (savedCol.alpha * 255).toInt(),
                                                (savedCol.red * 255).toInt(),
                                                (savedCol.green * 255).toInt(),
                                                (savedCol.blue * 255).toInt()
                                            ),
                                            hsvArr
                                        )
                                        hsvHue = hsvArr[0]
                                        hsvSat = hsvArr[1]
                                        hsvVal = hsvArr[2]
                                        // Alpha is taken from the swatch's float channel because
                                        // the HSV conversion drops it.
                                        hsvAlpha = savedCol.alpha
                                        
                                        // The stored swatch color itself is sent, not a color
                                        // rebuilt from HSV, so the target gets exactly the saved
                                        // value.
                                        when (showCustomColorPickerFor) {
                                            "Text" -> onColorChange(savedCol)
                                            "Stroke" -> onStrokeColorChange(savedCol)
                                            "Background" -> onBgColorChange(savedCol)
                                            "Shadow" -> onShadowColorChange(savedCol)
                                        }
                                    }
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSaveToHistory()
                    onDismiss()
                },
                content = ComposableSingletonsTextColorPickerDialog.lambda1
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsTextColorPickerDialog.lambda2)
        },
        shape = RoundedCornerShape(4.dp),
        containerColor = Color(0xFF18181F),
        textContentColor = Color.White,
        properties = DialogProperties(
            usePlatformDefaultWidth = true
        )
    )
}
