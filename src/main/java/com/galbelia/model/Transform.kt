/*
 * Serializable 2D layer transform defaulting to zero position and rotation, unit scale and anchor
 * 0.5 on both axes.
 */
package com.galbelia.model

import kotlinx.serialization.Serializable

@Serializable
data class Transform(
    val positionX: Float = 0f,
    val positionY: Float = 0f,
    val scaleX: Float = 1f,
    val scaleY: Float = 1f,
    val rotation: Float = 0f,
    val anchorX: Float = 0.5f,
    val anchorY: Float = 0.5f
)
