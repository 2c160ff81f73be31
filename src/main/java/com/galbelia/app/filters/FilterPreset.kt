/*
 * Holds one filter preset as an immutable value whose equality covers all six fields.
 */
package com.galbelia.app.filters

data class FilterPreset(
    val id: Int,
    val name: String,
    val category: FilterCategory,
    val colorStartHex: Long,
    val colorEndHex: Long,
    val description: String
)
