/*
 * Formats millisecond durations as zero-padded minutes and seconds, optionally adding hundredths
 * of a second.
 */
package com.galbelia.app.ui.editor.utils

object TimeUtils {
    fun formatTime(ms: Long): String = "%02d:%02d".format(ms/1000/60, (ms/1000)%60)
    /**
     * Hundredths come from (ms % 1000) / 10, so 61234 ms gives "01:01:23".
     */
    fun formatTimeDetailed(ms: Long): String = "%02d:%02d:%02d".format(
        ms / 1000 / 60, (ms / 1000) % 60, (ms % 1000) / 10
    )
}
