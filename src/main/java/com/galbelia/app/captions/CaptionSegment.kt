/*
 * Holds one caption's text and timing, with optional word-level timings.
 */
package com.galbelia.app.captions

data class CaptionSegment(
    val text: String,
    val startMs: Long,
    val durationMs: Long,
    val words: List<CaptionWord> = emptyList() // Per-word timing
)
