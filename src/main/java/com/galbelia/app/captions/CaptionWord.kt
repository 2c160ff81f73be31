/*
 * Gives one word its own start and duration inside a CaptionSegment.
 */
package com.galbelia.app.captions

data class CaptionWord(
    val word: String,
    val startMs: Long,
    val durationMs: Long
)
