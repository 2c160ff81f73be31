/*
 * Immutable description of one media entry: its identity, content URI, names, duration and kind.
 */
package com.galbelia.app.ui.media

import android.net.Uri

data class MediaItem(
    val id: Long,
    val uri: Uri,
    val name: String,
    val bucketName: String,
    val durationMs: Long = 0L,
    val type: MediaType
)
