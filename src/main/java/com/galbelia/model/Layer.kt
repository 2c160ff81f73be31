/*
 * Immutable, serializable record of one timeline layer, placed by start time, duration and track
 * index, carrying its opacity, transform, keyframes and blend mode.
 */
package com.galbelia.model

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take these defaults, including the current wall-clock time for
 * both timestamps.
 */
@Serializable
data class Layer(
    val id: String,
    val name: String,
    val type: LayerType,
    val startTimeMs: Long,
    val durationMs: Long,
    val trackIndex: Int,
    val isVisible: Boolean = true,
    val isLocked: Boolean = false,
    val opacity: Float = 1f,
    val transform: Transform = Transform(),
    val keyframes: List<Keyframe> = emptyList(),
    val blendMode: BlendMode = BlendMode.NORMAL,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
