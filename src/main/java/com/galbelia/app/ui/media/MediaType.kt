/*
 * Tells video entries apart from image entries in MediaItem.
 */
package com.galbelia.app.ui.media

enum class MediaType {
    VIDEO, IMAGE
}
