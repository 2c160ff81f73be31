/*
 * Jumps a ScrollState straight to an offset, unanimated, while suspended.
 */
package com.galbelia.app.ui.editor.components.timeline

import androidx.compose.foundation.ScrollState

internal suspend fun ScrollState.scrollTimelineTo(targetScroll: Int): Unit { scrollTo(targetScroll) }
