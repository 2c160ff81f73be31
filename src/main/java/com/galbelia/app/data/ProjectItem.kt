/*
 * Describes one project or template: display strings for its list entry, an optional video, its
 * layers, and its saved camera position, orbit and view name, with defaults for a new item.
 */
package com.galbelia.app.data

import com.galbelia.app.ui.editor.components.timeline.TimelineLayer

data class ProjectItem(
    val name: String,
    val ratio: String,
    val duration: String,
    val timeAgo: String,
    val videoUri: String? = null,
    val layers: List<TimelineLayer> = emptyList(),
    val isTemplate: Boolean = false,
    val cameraPosX: Float = 0f,
    val cameraPosY: Float = 0f,
    val cameraPosZ: Float = 1000f,
    val cameraOrbitX: Float = 0f,
    val cameraOrbitY: Float = 0f,
    val activeViewName: String = "Active Camera"
)
