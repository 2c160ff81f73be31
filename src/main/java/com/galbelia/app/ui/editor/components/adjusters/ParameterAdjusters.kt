/*
 * Provides the editor's compact controls for numeric effect parameters, plus a plain icon button
 * and a range slider. The four parameter adjusters share one pattern: a labelled box where a
 * horizontal drag moves the value by a fixed amount per pixel, clamped to that parameter's range,
 * and a click reports that property as active, which the caller shows by passing its name back so
 * the box gets an accent border. No control keeps the value itself; each reports a new value
 * through its callback and shows whatever value the caller passes in next. The slider maps a tap
 * or drag position across its measured width onto a value range, then draws the track, the filled
 * part and the thumb.
 */
package com.galbelia.app.ui.editor.components.adjusters

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galbelia.app.data.AppSettings
import kotlin.ranges.ClosedFloatingPointRange

/**
 * The parameter's name "Blur" is used both to pick the border colour and as the value reported on
 * click, so both uses must change together.
 */
@Composable
fun BlurParamAdjuster(
    effectBlur: Float,
    activeEffectProperty: String,
    onActivePropertyChange: (String) -> Unit,
    onValueChange: (Float) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Blur Radius", color = Color.Gray, fontSize = 9.sp)
        // The pointerInput below is keyed on Unit, so its drag lambda is created once and never
        // restarted; reading the value through this updated state lets every drag step add to the
        // latest value from the caller instead of the value from the first composition.
        val currentBlur by rememberUpdatedState(effectBlur)
        Spacer(Modifier.height(4.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(Unit) {
                    // Consuming each change marks the drag as handled, so other pointer handlers
                    // that check for consumption skip these events.
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        // Each pixel of horizontal drag adds 0.5: at blur 10, a 20px drag to the
                        // right reports 20, and a drag to the left lowers it. The result is
                        // clamped to 0..100. It builds on the value fed back by the caller, so if
                        // the caller ignores the callback, each step starts from the same value
                        // again.
                        onValueChange((currentBlur + dragAmount.x * 0.5f).coerceIn(0f, 100f))
                    }
                }
                .background(Color(0xFF1E1E26), RoundedCornerShape(4.dp))
                .border(
                    1.dp,
                    if (activeEffectProperty == "Blur") AppSettings.accentColor else Color.Transparent,
                    RoundedCornerShape(4.dp)
                )
                .clickable { onActivePropertyChange("Blur") }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            // toInt truncates toward zero, so a radius of 12.9 shows as "12px".
            Text("${effectBlur.toInt()}px", color = Color(0xFF00E5FF), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun ContrastParamAdjuster(
    effectContrast: Float,
    activeEffectProperty: String,
    onActivePropertyChange: (String) -> Unit,
    onValueChange: (Float) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Contrast Factor", color = Color.Gray, fontSize = 9.sp)
        // The updated state exists for the same reason as in the blur adjuster: the Unit-keyed
        // drag handler would otherwise hold the first contrast value.
        val currentContrast by rememberUpdatedState(effectContrast)
        Spacer(Modifier.height(4.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(Unit) {
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        // Steps are 0.01 per pixel within 0.1..3.0: from 1.00, a 50px drag to the
                        // right reports 1.50. The lower bound stops a drag from reaching zero or
                        // going negative.
                        onValueChange((currentContrast + dragAmount.x * 0.01f).coerceIn(0.1f, 3.0f))
                    }
                }
                .background(Color(0xFF1E1E26), RoundedCornerShape(4.dp))
                .border(
                    1.dp,
                    if (activeEffectProperty == "Contrast") AppSettings.accentColor else Color.Transparent,
                    RoundedCornerShape(4.dp)
                )
                .clickable { onActivePropertyChange("Contrast") }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            // Shown with two decimals, so 1.5 appears as "1.50".
            Text("%.2f".format(effectContrast), color = Color(0xFF00E5FF), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun SaturationParamAdjuster(
    effectSaturation: Float,
    activeEffectProperty: String,
    onActivePropertyChange: (String) -> Unit,
    onValueChange: (Float) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Saturation Factor", color = Color.Gray, fontSize = 9.sp)
        val currentSaturation by rememberUpdatedState(effectSaturation)
        Spacer(Modifier.height(4.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(Unit) {
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        // This uses the same step and clamp as contrast: from 2.95, a 10px drag to
                        // the right gives 3.05, which is clamped to 3.0.
                        onValueChange((currentSaturation + dragAmount.x * 0.01f).coerceIn(0.1f, 3.0f))
                    }
                }
                .background(Color(0xFF1E1E26), RoundedCornerShape(4.dp))
                .border(
                    1.dp,
                    if (activeEffectProperty == "Saturation") AppSettings.accentColor else Color.Transparent,
                    RoundedCornerShape(4.dp)
                )
                .clickable { onActivePropertyChange("Saturation") }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            Text("%.2f".format(effectSaturation), color = Color(0xFF00E5FF), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun BrightnessParamAdjuster(
    effectBrightness: Float,
    activeEffectProperty: String,
    onActivePropertyChange: (String) -> Unit,
    onValueChange: (Float) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Brightness Level", color = Color.Gray, fontSize = 9.sp)
        // The updated state keeps the drag lambda, created only once, reading the current
        // brightness.
        val currentBrightness by rememberUpdatedState(effectBrightness)
        Spacer(Modifier.height(4.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .pointerInput(Unit) {
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        // Brightness is centred on zero in -1.0..1.0 at 0.01 per pixel: from 0.00,
                        // a 30px drag to the left reports -0.30.
                        onValueChange((currentBrightness + dragAmount.x * 0.01f).coerceIn(-1.0f, 1.0f))
                    }
                }
                .background(Color(0xFF1E1E26), RoundedCornerShape(4.dp))
                .border(
                    1.dp,
                    if (activeEffectProperty == "Brightness") AppSettings.accentColor else Color.Transparent,
                    RoundedCornerShape(4.dp)
                )
                .clickable { onActivePropertyChange("Brightness") }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center
        ) {
            // The "+" flag always prints a sign, so 0.25 shows as "+0.25" and -0.3 as "-0.30".
            Text("%+.2f".format(effectBrightness), color = Color(0xFF00E5FF), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * A clickable chip showing an icon beside a bold label, which forwards clicks to onClick. The icon
 * has no content description, so accessibility services announce only the label.
 */
@Composable
fun CompositionSettingItem(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .background(Color(0xFF1E1E26), RoundedCornerShape(4.dp))
            .border(0.5.dp, Color(0xFF333333), RoundedCornerShape(4.dp))
            .clickable { onClick() }
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(12.dp), tint = Color.Gray)
        Spacer(Modifier.width(6.dp))
        Text(label, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Maps a horizontal tap or drag onto valueRange, which defaults to 0.25..8.0, and reports the new
 * value without storing it.
 */
@Composable
fun GalbeLiaFloatSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    valueRange: ClosedFloatingPointRange<Float> = 0.25f..8.0f
) {
    val total = valueRange.endInclusive - valueRange.start
    // The value's position is computed as a fraction of the range and clamped, so a value outside
    // the range pins the thumb to one end. For example, 4.125 in 0.25..8.0 gives 3.875 / 7.75 =
    // 0.5.
    val fraction = ((value - valueRange.start) / total).coerceIn(0f, 1f)

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(32.dp)
    ) {
        // The width in pixels comes from the incoming constraints and is used both to turn touch
        // positions into values and to lay out the drawing, so the two always agree.
        val widthPx = constraints.maxWidth.toFloat()
        
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(widthPx, valueRange) {
                    detectTapGestures { offset ->
                        val newFraction = (offset.x / widthPx).coerceIn(0f, 1f)
                        val newValue = valueRange.start + newFraction * total
                        onValueChange(newValue)
                    }
                }
                .pointerInput(widthPx, valueRange) {
                    detectDragGestures { change, _ ->
                        change.consume()
                        // Drags use the pointer's absolute position rather than the drag delta, so
                        // the value follows the finger. Clamping means a drag past either edge
                        // reports the range's start or end.
                        val x = change.position.x
                        val newFraction = (x / widthPx).coerceIn(0f, 1f)
                        val newValue = valueRange.start + newFraction * total
                        onValueChange(newValue)
                    }
                }
        ) {
            // Drawing uses the fraction computed from the value passed in, so the thumb moves only
            // after the caller passes back the reported value.
            Canvas(modifier = Modifier.fillMaxSize()) {
                val trackHeight = 2.dp.toPx()
                val radius = 6.dp.toPx()
                val y = size.height / 2f

                drawLine(
                    color = Color(0xFF2E2E38),
                    start = Offset(0f, y),
                    end = Offset(widthPx, y),
                    strokeWidth = trackHeight,
                    cap = StrokeCap.Round
                )

                // The filled part and the thumb both end at fraction * width, so at fraction 0.5
                // on 400px they end at x = 200.
                val centerEdge = fraction * widthPx
                drawLine(
                    color = AppSettings.accentColor,
                    start = Offset(0f, y),
                    end = Offset(centerEdge, y),
                    strokeWidth = trackHeight,
                    cap = StrokeCap.Round
                )

                drawCircle(
                    color = AppSettings.accentColor,
                    radius = radius,
                    center = Offset(centerEdge, y)
                )
            }
        }
    }
}
