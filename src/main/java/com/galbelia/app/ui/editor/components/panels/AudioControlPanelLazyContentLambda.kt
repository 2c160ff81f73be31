/*
 * Wraps the audio panel's lazy list content as a function of LazyListScope, so it can go wherever
 * a list-building lambda is expected. Calling it forwards every captured value and the scope to
 * AudioControlPanelLazyContent.
 */
package com.galbelia.app.ui.editor.components.panels

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

class AudioControlPanelLazyContentLambda(
    val isAudible: Boolean,
    val volume: Float,
    val hasKeyframe: (String) -> Boolean,
    val hasKeyframeAtPlayhead: (String) -> Boolean,
    val activeProperty: MutableState<String?>,
    val onVolumeChange: (Float) -> Unit,
    val onSaveToHistory: () -> Unit,
    val pan: Float,
    val onPanChange: (Float) -> Unit,
    val fadeInMs: Long,
    val onFadeInMsChange: (Long) -> Unit,
    val fadeOutMs: Long,
    val onFadeOutMsChange: (Long) -> Unit,
    val onExtractAudio: () -> Unit,
) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        // Arguments keep the constructor order, with the receiving scope appended last.
        AudioControlPanelLazyContent(isAudible, volume, hasKeyframe, hasKeyframeAtPlayhead, activeProperty, onVolumeChange, onSaveToHistory, pan, onPanChange, fadeInMs, onFadeInMsChange, fadeOutMs, onFadeOutMsChange, onExtractAudio, p1)
    }
}
