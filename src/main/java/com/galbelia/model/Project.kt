/*
 * Serializable project record that holds its layers with frame rate, duration, aspect ratio and
 * resolution; thumbnailPath may be null, and both timestamps default to construction time.
 */
package com.galbelia.model

import kotlinx.serialization.Serializable

@Serializable
data class Project(
    val id: String,
    val name: String,
    val aspectRatio: AspectRatio,
    val resolution: Resolution,
    val fps: Int,
    val durationMs: Long,
    val layers: List<Layer>,
    val thumbnailPath: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
