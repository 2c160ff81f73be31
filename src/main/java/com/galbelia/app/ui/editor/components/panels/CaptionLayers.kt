package com.galbelia.app.ui.editor.components.panels

import androidx.compose.ui.graphics.Color
import com.galbelia.app.captions.CaptionSegment
import com.galbelia.app.captions.toRelativeJsonString
import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

/**
 * The caption layers for what CaptionGeneratorPanel applies (its onApplyCaptions arguments): one
 * layer per group of [wordsPerSegment] words, or per segment when that is 6 ("Sentence") or the
 * segment has no word timing. Each layer starts and ends with its words and keeps them in
 * captionWordsJson relative to its start. posY is [position]'s share of [compositionHeight] from
 * the centre.
 */
fun buildCaptionLayers(
    segments: List<CaptionSegment>,
    position: CaptionPosition,
    textSize: CaptionTextSize,
    textColor: CaptionTextColor,
    wordsPerSegment: Int,
    compositionHeight: Int
): List<TimelineLayer> {
    val groups = segments.flatMap { seg ->
        if (wordsPerSegment >= 6 || seg.words.isEmpty()) listOf(seg)
        else seg.words.chunked(wordsPerSegment).map { words ->
            val startMs = words.first().startMs
            val endMs = words.last().startMs + words.last().durationMs
            CaptionSegment(words.joinToString(" ") { it.word.trim() }, startMs, endMs - startMs, words)
        }
    }
    // Ids start with "caption", which is how the editor and the text bake recognise the layer.
    val stamp = System.currentTimeMillis()
    return groups.mapIndexed { i, group ->
        TimelineLayer(
            id = "caption_${stamp}_$i",
            name = group.text,
            color = Color(0xFFFFD600),
            durationMs = group.durationMs,
            startTimeMs = group.startMs,
            sourceDurationMs = group.durationMs,
            posY = position.posY * compositionHeight,
            textVal = group.text,
            textColor = textColor.color,
            textSize = textSize.sp,
            isCaptionLayer = true,
            captionWordsJson = group.words.toRelativeJsonString(group.startMs)
        )
    }
}
