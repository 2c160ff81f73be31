/*
 * Builds a Compose Modifier chain that draws a timeline layer's visual effects. It walks the
 * layer's effect names in list order and skips any effect marked disabled. Each recognised name
 * reads its settings from a flat parameter map and appends either a blur modifier or a
 * drawWithContent block. Most of these blocks redraw the layer content several times, each copy
 * shifted and given its own alpha, to imitate blur, sharpen or motion blur.
 */
package com.galbelia.app.ui.editor.utils

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.withSaveLayer
import androidx.compose.ui.unit.dp

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

import kotlin.math.cos
import kotlin.math.sin

/**
 * Модификатор, применяющий визуальные эффекты AE к слою.
 * Использует многоходовый Canvas-рендеринг.
 */
fun Modifier.applyLayerEffects(
    layer: TimelineLayer,
    params: Map<String, Float>,
    disabledMap: Map<String, Boolean>
): Modifier {
    // Each effect is appended to this growing chain; with no effects, or none recognised, the
    // receiver comes back unchanged.
    var modifier: Modifier = this

    layer.effects.forEachIndexed { index, effect ->
        val isDisabled = disabledMap["${layer.id}_$index"]
        if (isDisabled == true) return@forEachIndexed // Пропускаем отключённые эффекты

        // Names are matched case-insensitively; a name outside the cases below adds nothing to the
        // chain.
        val effectLower = effect.lowercase()

        when (effectLower) {

            // ══════════════════════════════════════════════════
            // BLUR & SHARPEN
            // ══════════════════════════════════════════════════

            "gaussian blur" -> {
                // Parameter keys follow "<layerId>_effect_<index>_<name>"; a missing key falls
                // back to the default after the elvis operator.
                val blur = (params["${layer.id}_effect_${index}_blur"] ?: 15f)
                val direction = (params["${layer.id}_effect_${index}_direction"] ?: 0f)
                if (blur > 0f) {
                    // Direction is truncated to an integer, so 1.7 counts as 1. A value of 1 blurs
                    // horizontally only and 2 vertically only; any other value blurs both axes.
                    // The unused axis gets 0.1 dp instead of zero.
                    val modWithShadow = when (direction.toInt()) {
                        1 -> modifier.blur(radiusX = blur.dp, radiusY = 0.1f.dp)
                        2 -> modifier.blur(radiusX = 0.1f.dp, radiusY = blur.dp)
                        else -> modifier.blur(radiusX = blur.dp, radiusY = blur.dp)
                    }
                    modifier = modWithShadow
                }
            }

            "fast box blur" -> {
                val radius = (params["${layer.id}_effect_${index}_radius"] ?: 15f)
                val passes = (params["${layer.id}_effect_${index}_passes"] ?: 3f)
                if (radius > 0f) {
                    modifier = modifier.drawWithContent {
                        // The pass count is clamped, so 0 becomes 1 and 9 becomes 5.
                        val passCount = passes.toInt().coerceIn(1, 5)
                        // With radius 15 and 3 passes, the step is 2.5, giving offsets of 2.5, 5
                        // and 7.5 pixels; the widest offset is always radius / 2.
                        val iterationRadius = radius / (passCount * 2)
                        // The unshifted content is drawn first at full opacity, and the shifted
                        // copies are layered over it.
                        drawContent()
                        // Каждая следующая копия рисуется прозрачнее предыдущей
                        var sample = 0
                        for (pass in 1..passCount) {
                            val blurRadiusPx = pass * iterationRadius
                            // save/restore keeps each translate local, so the shifts do not add up
                            // across copies.
                            drawContext.canvas.save()
                            drawContext.canvas.translate(-blurRadiusPx, 0f)
                            sample++
                            drawContext.canvas.withSaveLayer(
                                Rect(0f, 0f, size.width, size.height),
                                Paint().apply { alpha = 1f / (sample + 1) }
                            ) {
                                drawContent()
                            }
                            drawContext.canvas.restore()

                            drawContext.canvas.save()
                            drawContext.canvas.translate(blurRadiusPx, 0f)
                            sample++
                            drawContext.canvas.withSaveLayer(
                                Rect(0f, 0f, size.width, size.height),
                                Paint().apply { alpha = 1f / (sample + 1) }
                            ) {
                                drawContent()
                            }
                            drawContext.canvas.restore()

                            drawContext.canvas.save()
                            drawContext.canvas.translate(0f, -blurRadiusPx)
                            sample++
                            drawContext.canvas.withSaveLayer(
                                Rect(0f, 0f, size.width, size.height),
                                Paint().apply { alpha = 1f / (sample + 1) }
                            ) {
                                drawContent()
                            }
                            drawContext.canvas.restore()

                            drawContext.canvas.save()
                            drawContext.canvas.translate(0f, blurRadiusPx)
                            sample++
                            drawContext.canvas.withSaveLayer(
                                Rect(0f, 0f, size.width, size.height),
                                Paint().apply { alpha = 1f / (sample + 1) }
                            ) {
                                drawContent()
                            }
                            drawContext.canvas.restore()
                        }
                    }
                }
            }

            "sharpen" -> {
                val amount = (params["${layer.id}_effect_${index}_amount"] ?: 3f)
                val radius = (params["${layer.id}_effect_${index}_radius"] ?: 1f)
                if (amount > 0f) {
                    modifier = modifier.drawWithContent {
                        drawContent()
                        // Canvas translate works in pixels, unlike the dp radius used by Gaussian
                        // blur, and the radius is clamped to 0.5–5 px.
                        val sharpenRadius = radius.coerceIn(0.5f, 5f)
                        // The amount is split across the four offset copies: amount 3 gives 3 ×
                        // 0.15 / 4 = 0.1125 alpha for each copy.
                        val sharpenAlpha = amount * 0.15f / 4
                        val offsets = listOf(
                            Offset(-sharpenRadius, 0f),
                            Offset(sharpenRadius, 0f),
                            Offset(0f, -sharpenRadius),
                            Offset(0f, sharpenRadius)
                        )
                        offsets.forEach { offset ->
                            drawContext.canvas.save()
                            drawContext.canvas.translate(offset.x, offset.y)
                            val paint = Paint().apply {
                                this.alpha = sharpenAlpha
                                // Each shifted copy is composited with Overlay blending onto the
                                // content drawn above it.
                                blendMode = BlendMode.Overlay
                            }
                            drawContext.canvas.withSaveLayer(
                                Rect(0f, 0f, size.width, size.height),
                                paint
                            ) {
                                drawContent()
                            }
                            drawContext.canvas.restore()
                        }
                    }
                }
            }

            // ══════════════════════════════════════════════════
            // MOTION BLUR
            // ══════════════════════════════════════════════════

            "motion blur" -> {
                val distance = (params["${layer.id}_effect_${index}_distance"] ?: 20f)
                val angle = (params["${layer.id}_effect_${index}_angle"] ?: 0f)
                if (distance > 0f) {
                    modifier = modifier.drawWithContent {
                        // The angle is in degrees; 0 shifts along +x and 90 along +y.
                        val radians = Math.toRadians(angle.toDouble())
                        val dirX = cos(radians).toFloat()
                        val dirY = sin(radians).toFloat()
                        val halfDistance = distance / 2f
                        // Dividing by 7 spreads 8 copies evenly: distance 20 gives a step of about
                        // 2.857, and shifts run from -10 (i = 0) to +10 (i = 7).
                        val step = distance / 7
                        // 8 копий вдоль направления: от -distance/2 до +distance/2
                        for (i in 0 until 8) {
                            val shift = -halfDistance + i * step
                            drawContext.canvas.save()
                            drawContext.canvas.translate(shift * dirX, shift * dirY)
                            // The first copy, at -distance/2, is fully opaque and the last has
                            // alpha 1/8. No unshifted drawContent is made, so the content appears
                            // only through these copies.
                            val paint = Paint().apply { alpha = 1f / (i + 1) }
                            drawContext.canvas.withSaveLayer(
                                Rect(0f, 0f, size.width, size.height),
                                paint
                            ) {
                                drawContent()
                            }
                            drawContext.canvas.restore()
                        }
                    }
                }
            }

            // ══════════════════════════════════════════════════
            // CC FORCE MOTION BLUR
            // ══════════════════════════════════════════════════

            "cc force motion blur" -> {
                // Clamping to at least 2 keeps samples - 1 nonzero in the offset division below.
                val samples = (params["${layer.id}_effect_${index}_samples"] ?: 16f).toInt().coerceIn(2, 32)
                val shutterAngle = (params["${layer.id}_effect_${index}_shutter_angle"] ?: 180f)
                val shutterPhase = (params["${layer.id}_effect_${index}_shutter_phase"] ?: -90f)
                // Shutter angle 180 gives an 18 px spread; zero or negative angles skip the
                // effect.
                val maxOffset = shutterAngle * 0.1f
                if (maxOffset > 0f) {
                    modifier = modifier.drawWithContent {
                        // The phase shifts the whole spread: the default -90 gives -9, so offsets
                        // run from -9 to +9 px.
                        val phaseOffset = shutterPhase * 0.1f
                        for (i in 0 until samples) {
                            // All samples lie on the horizontal axis; i / (samples - 1) goes from
                            // 0 to 1 across the samples.
                            val offsetX = i.toFloat() / (samples - 1) * maxOffset + phaseOffset
                            drawContext.canvas.save()
                            drawContext.canvas.translate(offsetX, 0f)
                            // Alpha falls as 1/(i + 1), so the copy at the start of the spread is
                            // drawn fully opaque.
                            val paint = Paint().apply { alpha = 1f / (i + 1) }
                            drawContext.canvas.withSaveLayer(
                                Rect(0f, 0f, size.width, size.height),
                                paint
                            ) {
                                drawContent()
                            }
                            drawContext.canvas.restore()
                        }
                    }
                }
            }

            // ══════════════════════════════════════════════════
            // PIXEL MOTION BLUR
            // ══════════════════════════════════════════════════

            "pixel motion blur" -> {
                val samples = (params["${layer.id}_effect_${index}_samples"] ?: 12f).toInt().coerceIn(2, 32)
                val shutter = (params["${layer.id}_effect_${index}_shutter_angle"] ?: 20f)
                if (shutter > 0f) {
                    modifier = modifier.drawWithContent {
                        for (i in 0 until samples) {
                            // Centred on zero: with shutter 20 and 12 samples, offsets run from
                            // -10 to +10 px in steps of 20/11.
                            val offset = (i.toFloat() / (samples - 1) - 0.5f) * shutter
                            drawContext.canvas.save()
                            drawContext.canvas.translate(offset, 0f)
                            val paint = Paint().apply { alpha = 1f / (i + 1) }
                            drawContext.canvas.withSaveLayer(
                                Rect(0f, 0f, size.width, size.height),
                                paint
                            ) {
                                drawContent()
                            }
                            drawContext.canvas.restore()
                        }
                    }
                }
            }
        }
    }

    // Modifiers added earlier sit outside later ones, so an earlier effect's drawContent draws the
    // output of the effects after it.
    return modifier
}
