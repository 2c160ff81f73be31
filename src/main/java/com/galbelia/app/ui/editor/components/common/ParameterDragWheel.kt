/*
 * Turns horizontal drags into signed value deltas and draws either a fixed S-curve or a tick scale
 * scrolled to the current value. The tick step comes from the explicit step or is picked from
 * substrings of the lowercased property name. The same step and the same 8 dp tick spacing are
 * used both to convert drags and to place ticks. So if the caller adds each delta to value and
 * recomposes, the ticks follow the finger pixel for pixel. Angle-like properties get a scale that
 * repeats every 360 units, while others are laid out from zero.
 */
package com.galbelia.app.ui.editor.components.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.galbelia.app.data.AppSettings
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Колесо-шкала для изменения параметра перетаскиванием. Шкала (или кривая) рисуется во внутреннем Canvas.
 *
 * @param value Текущее значение параметра
 * @param propName Имя свойства (для распознавания угла/ротации и шага по умолчанию)
 * @param onValueChange Коллбэк с delta (смещением), не уже вычисленным значением
 * @param showCurve Нужно ли рисовать кривую вместо шкалы-делений
 */
@Composable
fun ParameterDragWheel(
    value: Float,
    propName: String,
    onValueChange: (delta: Float) -> Unit,
    showCurve: Boolean,
    selected: Boolean = false,
    onDragStart: (() -> Unit)? = null,
    step: Float? = null,
    valueRange: ClosedFloatingPointRange<Float>? = null,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current.density
    // The names are lowercased with Locale.ROOT so that the device language cannot change how
    // letters map, which would break substring matching.
    val isAngle = propName.lowercase(Locale.ROOT).startsWith("rot") || propName.lowercase(Locale.ROOT).contains("angle")
    // With density 2.5 this is 20 px between neighbouring ticks.
    val tickStepPx = 8f * density

    // valueStep — шаг в единицах свойства на одно деление шкалы
    val valueStep = step ?: when {
        // The first matching branch wins, so a name such as "rotationScale" counts as an angle
        // with step 1 before the "scale" branch is reached.
        isAngle -> 1f
        propName.lowercase(Locale.ROOT).contains("radius") -> 0.5f
        propName.lowercase(Locale.ROOT).contains("blur") -> 0.5f
        propName.lowercase(Locale.ROOT).contains("boost") -> 0.01f
        propName.lowercase(Locale.ROOT).contains("gain") -> 0.05f
        propName.lowercase(Locale.ROOT).contains("intensity") -> 0.05f
        propName.lowercase(Locale.ROOT).contains("opacity") -> 1f
        propName.lowercase(Locale.ROOT).contains("alpha") -> 1f
        propName.lowercase(Locale.ROOT).contains("scale") -> 1f
        // This branch needs an exact match, so a name like "speedX" falls through to the default
        // step of 1.
        propName.lowercase(Locale.ROOT) == "speed" -> 0.05f
        else -> 1f
    }

    // The gesture coroutine restarts only on its keys, so these state holders let it call the
    // latest lambdas without restarting mid-drag.
    val currentOnValueChange by rememberUpdatedState(onValueChange)
    val currentOnDragStart by rememberUpdatedState(onDragStart)

    // The strip is a fixed 28 dp tall, and only its fill and border colours change with selected.
    Box(
        modifier = modifier
            .height(28.dp)
            .background(if (selected) Color(0xFF13131F) else Color(0xFF101016), RoundedCornerShape(4.dp))
            .border(0.8.dp, if (selected) Color(0xFF00E5FF) else Color(0xFF1A1A1A), RoundedCornerShape(4.dp))
            .pointerInput(propName, step, valueRange) {
                // The gesture restarts only when a key changes. valueStep comes from propName
                // and step, so the captured step stays current. A drag right gives a negative
                // delta: with density 2, ticks are 16 px apart, so step 0.5 and a 32 px drag right
                // give -1.0.
                detectHorizontalDragGestures(
                    onDragStart = {
                        currentOnDragStart?.invoke()
                    },
                    onHorizontalDrag = { change, dragAmount ->
                        change.consume()

                        // Перетаскивание на одно деление шкалы меняет значение на один шаг
                        val delta = -dragAmount * (valueStep / tickStepPx)

                        currentOnValueChange(delta)
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // Box stacks its children in order, so this canvas sits under the gradient overlay
        // declared after it.
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            if (showCurve) {
                val path = Path()
                // The curve runs from near the bottom-left to near the top-right, with flat
                // handles that give an ease-in-out shape that ignores value.
                path.moveTo(0f, h * 0.9f)
                path.cubicTo(w * 0.35f, h * 0.9f, w * 0.65f, h * 0.1f, w, h * 0.1f)
                drawPath(path, AppSettings.accentColor, style = Stroke(width = 2.dp.toPx()))
            } else {
                // Draw wheel ticks relative to the CURRENT value, not an integer index.
                // We treat value/valueStep as the "position" and tickStepPx pixels per tick.
                val pxPerTick = tickStepPx

                // Center x
                val cx = w / 2f

                if (isAngle) {
                    // Kotlin's % keeps the sign of the dividend, so the value is shifted and taken
                    // modulo again: -30 gives -30, then 330, then 330.
                    val normalizedValue = ((value % 360f) + 360f) % 360f
                    // Convert normalizedValue to pixel offset from 0
                    val valuePx = (normalizedValue / valueStep) * pxPerTick
                    // With step 1 this gives 360 ticks per turn, and the 90/30/10 marks below
                    // count ticks, so they land on those degrees only when step is 1.
                    val ticksPer360 = (360f / valueStep).toInt()

                    // Determine which tick indices are visible
                    val firstTickIdx = floor((valuePx - cx) / pxPerTick).toInt() - 2
                    // Only ticks within half the width of the centre are drawn, plus two spare on
                    // each side. With w=300, 16 px ticks and value 45 at step 1, valuePx is 720,
                    // so the indexes run from 35-2=33 to ceil(54.375)+2=57.
                    val lastTickIdx = ceil((valuePx + cx) / pxPerTick).toInt() + 2

                    for (i in firstTickIdx..lastTickIdx) {
                        // Tick i sits where its own position minus the value position lands,
                        // measured from the centre. In that example i=45 gives 720+150-720=150,
                        // which is exactly cx.
                        val px = i * pxPerTick + cx - valuePx
                        // The spare indexes can fall off-screen, so anything more than 2 px past
                        // either edge is skipped.
                        if (px < -2f || px > w + 2f) continue
                        // Wrapping the index makes negative indexes and values past one turn reuse
                        // the same marks; for example, i=-1 becomes 359.
                        val normalizedTick = ((i % ticksPer360) + ticksPer360) % ticksPer360
                        val isMajor = normalizedTick % 90 == 0
                        val isMid = normalizedTick % 30 == 0
                        val isMinor = normalizedTick % 10 == 0
                        val tickH = when {
                            // The branches run from coarsest to finest because every multiple of
                            // 90 is also a multiple of 30 and 10. The zero tick is checked first
                            // so that it stays the tallest.
                            normalizedTick == 0 -> h * 0.75f
                            isMajor -> h * 0.6f
                            isMid -> h * 0.45f
                            isMinor -> h * 0.32f
                            else -> h * 0.2f
                        }
                        val sw = when {
                            normalizedTick == 0 -> 2f.dp.toPx()
                            isMajor -> 1.5f.dp.toPx()
                            else -> 1f.dp.toPx()
                        }
                        drawLine(
                            color = when {
                                normalizedTick == 0 -> Color(0xFF00E5FF)
                                isMajor -> Color.White.copy(alpha = 0.85f)
                                isMid -> Color.White.copy(alpha = 0.55f)
                                isMinor -> Color.Gray.copy(alpha = 0.35f)
                                else -> Color.Gray.copy(alpha = 0.2f)
                            },
                            start = Offset(px, (h - tickH) / 2f),
                            end = Offset(px, (h + tickH) / 2f),
                            strokeWidth = sw
                        )
                    }
                } else {
                    // Non-angle: draw ticks around current value
                    val offsetPx = value / valueStep * pxPerTick

                    // Determine which tick indices are visible
                    val firstTickIdx = floor((offsetPx - cx) / pxPerTick).toInt() - 2
                    // This window uses the same visible-range arithmetic as the angle scale, but
                    // the position is not wrapped, so it grows without limit with value.
                    val lastTickIdx = ceil((offsetPx + cx) / pxPerTick).toInt() + 2

                    for (i in firstTickIdx..lastTickIdx) {
                        // At value 2.5 with step 0.05, offsetPx corresponds to index 50, so tick
                        // 50 is centred.
                        val px = i * pxPerTick + cx - offsetPx
                        if (px < -2f || px > w + 2f) continue
                        // abs makes the marks symmetric around zero, so -50 is a big tick just
                        // like 50. Big is checked before medium and small in the branches below,
                        // since every multiple of 50 also divides by 10 and 5.
                        val isBig = abs(i) % 50 == 0
                        val isMed = abs(i) % 10 == 0
                        val isSmall = abs(i) % 5 == 0
                        val tickH = when {
                            isBig -> h * 0.65f
                            isMed -> h * 0.45f
                            isSmall -> h * 0.32f
                            else -> h * 0.2f
                        }
                        val sw = when {
                            isBig -> 1.5f.dp.toPx()
                            else -> 1f.dp.toPx()
                        }
                        drawLine(
                            color = when {
                                isBig -> Color.White.copy(alpha = 0.75f)
                                isMed -> Color.White.copy(alpha = 0.5f)
                                isSmall -> Color.Gray.copy(alpha = 0.35f)
                                else -> Color.Gray.copy(alpha = 0.2f)
                            },
                            start = Offset(px, (h - tickH) / 2f),
                            end = Offset(px, (h + tickH) / 2f),
                            strokeWidth = sw
                        )
                    }
                }

                // Центральное деление
                drawLine(
                    color = Color(0xFF00E5FF),
                    start = Offset(cx, 0f),
                    end = Offset(cx, h),
                    strokeWidth = 2.dp.toPx()
                )
            }
        }
        // The gradient's four stops are evenly spaced, so the outer thirds fade toward the
        // unselected background colour and the middle third stays clear. The overlay uses that
        // colour whether or not the strip is selected.
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.horizontalGradient(listOf(Color(0xFF101016), Color.Transparent, Color.Transparent, Color(0xFF101016))))
        )
    }
}
