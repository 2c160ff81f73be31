/*
 * Serializable enum of blend modes, with NORMAL as its only value.
 */
package com.galbelia.model

import kotlinx.serialization.Serializable

@Serializable
enum class BlendMode {
    NORMAL
}
