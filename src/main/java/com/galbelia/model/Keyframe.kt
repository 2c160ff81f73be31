/*
 * Serializable pairing of a time in milliseconds with a float value.
 */
package com.galbelia.model

import kotlinx.serialization.Serializable

@Serializable
data class Keyframe(
    val timeMs: Long,
    val value: Float
)
