/*
 * Holds one project's settings as an immutable value, with ratio, resolution and background colour
 * kept as strings.
 */
package com.galbelia.app.ui.home

data class ProjectSettings(
    val name: String,
    val ratio: String,
    val fps: Int,
    val resolution: String,
    val bgColor: String
)
