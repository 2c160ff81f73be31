/*
 * Pairs a text label with a width and height given in Compose Dp units.
 */
package com.galbelia.app.ui.home.components.dialogs

import androidx.compose.ui.unit.Dp

data class RatioItem(val label: String, val w: Dp, val h: Dp)
