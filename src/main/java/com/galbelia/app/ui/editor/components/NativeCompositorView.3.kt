package com.galbelia.app.ui.editor.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.galbelia.app.captions.parseCaptionWords
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer
import java.io.File

// Bakes one timeline layer into a cached PNG and removes the older baked files for that layer.
private fun bakeStaticLayerToPng(
    context: Context,
    layer: TimelineLayer,
    width: Int,
    height: Int,
    currentTimeMs: Long
): String {
    val targetWidth = width
    val targetHeight = height
    
    // Scale wide layers down to at most 800 px to limit memory use
    val scale = if (targetWidth > 800) 800f / targetWidth else 1f
    val btmpWidth = (targetWidth * scale).toInt().coerceAtLeast(1)
    val btmpHeight = (targetHeight * scale).toInt().coerceAtLeast(1)

    val bitmap = try {
        Bitmap.createBitmap(btmpWidth, btmpHeight, Bitmap.Config.ARGB_8888)
    } catch (e: OutOfMemoryError) {
        // If the full-size bitmap cannot be allocated, one retry is made at half of each side. A
        // second OutOfMemoryError is not caught.
        Bitmap.createBitmap((btmpWidth / 2).coerceAtLeast(1), (btmpHeight / 2).coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    }
    // These are read back from the bitmap because the fallback may have halved it. All centering
    // below uses these values, not the requested size.
    val finalBtmpWidth = bitmap.width
    val finalBtmpHeight = bitmap.height
    val canvas = Canvas(bitmap)
    
    // The layer kind is chosen by id prefix. Text and caption layers share this path, shape ids
    // take the next branch, and the rest fall through to the solid-fill check.
    if (layer.id.startsWith("text") || layer.id.startsWith("caption")) {
        val finalSize = layer.textSize * scale
        
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = layer.textColor.toArgb()
            this.textSize = finalSize
            
            // Map the font family name to a system font family
            val baseFamily = when (layer.textFontFamily) {
                "SansSerif", "Noto Sans" -> "sans-serif"
                "Serif", "Noto Serif" -> "serif"
                "Monospace" -> "monospace"
                "Cursive" -> "cursive"
                "Samsung Regular" -> "sec-roboto-regular"
                "Samsung Light" -> "sec-roboto-light"
                "Samsung Condensed" -> "sec-roboto-condensed"
                "Roboto Light" -> "sans-serif-light"
                "Roboto Black" -> "sans-serif-black"
                "Roboto Thin" -> "sans-serif-thin"
                "Roboto Condensed" -> "sans-serif-condensed"
                "Roboto Condensed Light" -> "sans-serif-condensed-light"
                "Roboto Medium" -> "sans-serif-medium"
                "Roboto Condensed Medium" -> "sans-serif-condensed-medium"
                "Serif Monospace" -> "serif-monospace"
                "Casual" -> "casual"
                "Smallcaps" -> "sans-serif-smallcaps"
                else -> "sans-serif"
            }
            
            val style = when (layer.textFontStyle) {
                "Bold" -> android.graphics.Typeface.BOLD
                "Italic" -> android.graphics.Typeface.ITALIC
                "BoldItalic" -> android.graphics.Typeface.BOLD_ITALIC
                else -> android.graphics.Typeface.NORMAL
            }
            val baseTypeface = Typeface.create(baseFamily, style)
            this.typeface = Typeface.create(baseTypeface, style)
            
            isAntiAlias = true
            isFilterBitmap = true
            isSubpixelText = true
            isLinearText = true
            
            // Replicate advanced font styling
            letterSpacing = layer.textLetterSpacing
            if (layer.textHasShadow) {
                setShadowLayer(layer.textShadowRadius, layer.textShadowDx * scale, layer.textShadowDy * scale, layer.textShadowColor.toArgb())
            }
            isUnderlineText = layer.textUnderline
            isStrikeThruText = layer.textStrikethrough
        }

        // Capitalize splits on single spaces only and changes just the first character of each
        // word. The rest of the word keeps its case.
        val baseText = when (layer.textTransform) {
            "Uppercase" -> layer.textVal.uppercase()
            "Lowercase" -> layer.textVal.lowercase()
            "Capitalize" -> layer.textVal.split(" ").joinToString(" ") { word -> 
                word.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() } 
            }
            else -> layer.textVal
        }

        // --- CAPTION HIGHLIGHTING ---
        val textToDraw = if (layer.isCaptionLayer && layer.captionHighlightType != "None" && baseText.isNotEmpty()) {
            val spannable = SpannableString(baseText)
            val wordsRegex = Regex("\\s+")
            val tokens = baseText.split(wordsRegex)
            
            var currentIdx = 0
            val wordRanges = mutableListOf<Triple<String, Int, Int>>()
            for (token in tokens) {
                // Splitting on whitespace gives an empty first token when the text starts with
                // whitespace.
                if (token.isEmpty()) continue
                // The search starts after the previous match, so repeated words map to successive
                // occurrences. "go go" gives (0,2) and (3,5).
                val start = baseText.indexOf(token, currentIdx)
                if (start != -1) {
                    val end = start + token.length
                    wordRanges.add(Triple(token, start, end))
                    currentIdx = end
                }
            }
            
            if (wordRanges.isNotEmpty()) {
                // This is relative to the layer start and is negative before the layer begins.
                val posInClip = currentTimeMs - layer.startTimeMs
                val wordsJson = layer.captionWordsJson
                val words = parseCaptionWords(wordsJson)
                
                val activeWordIdx = if (words.isNotEmpty()) {
                    // Find the precise word happening at this exact millisecond
                    var idx = words.indexOfFirst { posInClip in it.startMs..(it.startMs + it.durationMs) }
                    
                    // Gap Handling: If we are silently waiting between words, hold the last spoken word
                    if (idx == -1) {
                        // Before the first word, the first word is used. In a silent gap, the last
                        // word that has already started stays active.
                        idx = if (posInClip < 0) 0 else words.indexOfLast { posInClip >= it.startMs }
                    }
                    // This happens when no word has started yet but the position is not negative.
                    if (idx == -1) idx = 0
                    
                    // Safety check in case word parsing count mismatches the fallback wordRanges count
                    if (words.size != wordRanges.size) {
                        // When the counts differ, the index is mapped by proportion. Word 3 of 6,
                        // with 4 text tokens, gives 3/6*4 = 2.
                        val estimatedIdx = (idx.toFloat() / words.size.coerceAtLeast(1)) * wordRanges.size
                        estimatedIdx.toInt().coerceIn(0, wordRanges.size - 1)
                    } else {
                        idx.coerceIn(0, words.size - 1)
                    }
                } else {
                    if (layer.durationMs > 0) {
                        // Without word timings, highlighting moves evenly across the clip. At 2500
                        // ms of 5000, with 10 tokens, the index is 5.
                        val progress = posInClip.toFloat() / layer.durationMs
                        (progress * wordRanges.size).toInt().coerceIn(0, wordRanges.size - 1)
                    } else {
                        0
                    }
                }
                
                when (layer.captionHighlightType) {
                    "Color" -> {
                        val (_, start, end) = wordRanges[activeWordIdx]
                        spannable.setSpan(ForegroundColorSpan(layer.captionHighlightTextColor.toArgb()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    "Bounce" -> {
                        val (_, start, end) = wordRanges[activeWordIdx]
                        spannable.setSpan(android.text.style.RelativeSizeSpan(1.25f), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        spannable.setSpan(ForegroundColorSpan(layer.captionHighlightTextColor.toArgb()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    "Highlight" -> {
                        val (_, start, end) = wordRanges[activeWordIdx]
                        val spanDrawable = RoundedBackgroundSpan(
                            backgroundColor = layer.captionHighlightColor.toArgb(),
                            textColor = layer.captionHighlightTextColor.toArgb(),
                            cornerRadius = 5f * scale,
                            horizontalPadding = 6f * scale,
                            verticalPadding = 3f * scale
                        )
                        spannable.setSpan(spanDrawable, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    "Reveal" -> {
                        // Dim everything AFTER the active word
                        if (activeWordIdx < wordRanges.size - 1) {
                            // Dimming starts at the next word's start, so the text up to it keeps
                            // full color. On the last word nothing is dimmed.
                            val startOfDim = wordRanges[activeWordIdx + 1].second
                            spannable.setSpan(ForegroundColorSpan(layer.textColor.copy(alpha = 0.25f).toArgb()), startOfDim, baseText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                }
            }
            spannable
        } else {
            baseText
        }
        // ----------------------------

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            isFilterBitmap = true
            isAntiAlias = true
            color = layer.textBgColor.toArgb()
            style = Paint.Style.FILL
        }

        val align = when (layer.textAlignment) {
            "Left" -> android.text.Layout.Alignment.ALIGN_NORMAL
            "Right" -> android.text.Layout.Alignment.ALIGN_OPPOSITE
            else -> android.text.Layout.Alignment.ALIGN_CENTER
        }

        // The layout is 90% of the bitmap width, leaving a 5% margin on each side after the
        // centering translate.
        val maxWidth = (finalBtmpWidth * 0.9f).toInt()
        
        // Advanced Layout building via StaticLayout (replicates Android TextView wrapping)
        val staticLayout = StaticLayout.Builder.obtain(textToDraw, 0, textToDraw.length, paint, maxWidth)
            .setAlignment(align)
            .setLineSpacing(0f, layer.textLineHeight)
            .build()

        // Draw generic backgrounds
        if (layer.textBgColor != Color.Transparent) {
            val pH = layer.textBgPaddingH * scale
            val pV = layer.textBgPaddingV * scale
            val rCap = layer.textBgCornerRadius * scale
            
            if (layer.textBgStyle == "Warp") {
                // Line left and right are relative to the layout box, so the same horizontal
                // offset used when drawing text is added here.
                val xOffset = (finalBtmpWidth - maxWidth) / 2f
                val yOffset = (finalBtmpHeight - staticLayout.height) / 2f
                for (i in 0 until staticLayout.lineCount) {
                    // Replicate dynamically Tight Warp wrapping
                    var lLeft = staticLayout.getLineLeft(i)
                    var lRight = staticLayout.getLineRight(i)
                    lLeft += xOffset
                    lRight += xOffset
                    // Lines with no width get no background pill.
                    if (lRight - lLeft <= 0f) continue
                    
                    canvas.drawRoundRect(
                        lLeft - pH,
                        yOffset + staticLayout.getLineTop(i) - pV,
                        lRight + pH,
                        yOffset + staticLayout.getLineBottom(i) + pV,
                        rCap, rCap, bgPaint
                    )
                }
            } else {
                // Standard fully boxed solid
                var maxW = 0f
                // The solid box spans the widest line and is centered horizontally whatever the
                // text alignment is.
                for (i in 0 until staticLayout.lineCount) {
                    val w = staticLayout.getLineWidth(i)
                    if (w > maxW) maxW = w
                }
                val centerYOffset = (finalBtmpHeight - staticLayout.height) / 2f
                canvas.drawRoundRect(
                    (finalBtmpWidth - maxW) / 2f - pH,
                    centerYOffset - pV,
                    (finalBtmpWidth + maxW) / 2f + pH,
                    centerYOffset + staticLayout.height + pV,
                    rCap, rCap, bgPaint
                )
            }
        }

        // Draw Text Stroke (Outline) on a mirrored TextPaint
        if (layer.textStrokeWidth > 0f && layer.textStrokeColor != Color.Transparent) {
            // Copying the fill paint keeps typeface, size, letter spacing and decorations. The
            // shadow is cleared so it is drawn only once, by the fill pass.
            val strokePaint = TextPaint(paint).apply {
                isFilterBitmap = true
                isAntiAlias = true
                color = layer.textStrokeColor.toArgb()
                style = Paint.Style.STROKE
                this.strokeWidth = layer.textStrokeWidth * scale
                strokeJoin = Paint.Join.ROUND
                isSubpixelText = true
                isLinearText = true
                clearShadowLayer()
            }
            // A separate layout is built with the stroke paint. It is drawn before the fill, so
            // the fill covers the inner half of the stroke.
            val strokeLayout = StaticLayout.Builder.obtain(textToDraw, 0, textToDraw.length, strokePaint, maxWidth)
                .setAlignment(align)
                .setLineSpacing(0f, layer.textLineHeight)
                .build()
            canvas.save()
            canvas.translate((finalBtmpWidth - maxWidth) / 2f, (finalBtmpHeight - strokeLayout.height) / 2f)
            strokeLayout.draw(canvas)
            canvas.restore()
        }

        // Draw Final Text Layout Engine Native Wrap!
        canvas.save()
        canvas.translate((finalBtmpWidth - maxWidth) / 2f, (finalBtmpHeight - staticLayout.height) / 2f)
        staticLayout.draw(canvas)
        canvas.restore()

    } else if (layer.id.startsWith("shape")) {
        val shapeType = when {
            // "square" is tested before "circle". Any other shape id draws a star.
            layer.id.contains("square") -> "Square"
            layer.id.contains("circle") -> "Circle"
            else -> "Star"
        }
        // A shape is 160 px across at full scale, so it is 80 px when scale is 0.5.
        val finalSize = 160f * scale
        
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = layer.color.toArgb()
            style = Paint.Style.FILL
        }

        val cx = finalBtmpWidth / 2f
        val cy = finalBtmpHeight / 2f

        when (shapeType) {
            "Circle" -> canvas.drawCircle(cx, cy, finalSize / 2f, bgPaint)
            "Square" -> {
                val boxSize = finalSize
                val halfBox = boxSize / 2f
                canvas.drawRoundRect(RectF(cx - halfBox, cy - halfBox, cx + halfBox, cy + halfBox), 4f * scale, 4f * scale, bgPaint)
            }
            "Star" -> {
                val spikes = 5
                val outerRadius = finalSize / 2f
                val innerRadius = outerRadius * 0.4f
                // An angle of 3π/2 has cos 0 and sin -1. On the canvas, where y grows downward,
                // that puts the first outer point straight above the center, matching the moveTo.
                val rot = Math.PI / 2 * 3
                // Each step of π/5 alternates between outer and inner radius, giving 10 vertices
                // for 5 spikes.
                val stepSpikes = Math.PI / spikes
                val path = android.graphics.Path()
                var rRot = rot
                path.moveTo(cx, cy - outerRadius)
                for (i in 0 until spikes) {
                    path.lineTo(cx + Math.cos(rRot).toFloat() * outerRadius, cy + Math.sin(rRot).toFloat() * outerRadius)
                    rRot += stepSpikes
                    path.lineTo(cx + Math.cos(rRot).toFloat() * innerRadius, cy + Math.sin(rRot).toFloat() * innerRadius)
                    rRot += stepSpikes
                }
                path.close()
                canvas.drawPath(path, bgPaint)
            }
        }
        
    } else if (!layer.id.startsWith("adj") && layer.uri == null) {
        // Only plain color layers are filled. Adjustment layers and layers with a uri produce a
        // transparent PNG.
        canvas.drawColor(layer.color.toArgb())
    }

    // The timestamp makes every bake a new path, so a returned URI never points at content that
    // was overwritten later.
    val file = File(context.cacheDir, "baked_layer_${layer.id}_${System.currentTimeMillis()}.png")

    file.outputStream().use { out ->
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    }
    // The pixels are already compressed to the file, so the bitmap can be freed at once.
    bitmap.recycle()
    
    // Delete older baked PNGs of this layer so repeated edits don't pile up files in the cache.
    try {
        val cacheDir = context.cacheDir
        val prefix = "baked_layer_${layer.id}_"
        cacheDir.listFiles { _, name -> name.startsWith(prefix) && name.endsWith(".png") }?.forEach {
            // The file just written is kept. Every other bake of this layer id is deleted.
            if (it.absolutePath != file.absolutePath) {
                it.delete()
            }
        }
    } catch (e: Exception) {
        // A cleanup failure is only logged. The new file has already been written and is still
        // returned.
        Log.e("After Motion", "Failed to clean old baked files for ${layer.id}", e)
    }

    return "file://${file.absolutePath}"
}
