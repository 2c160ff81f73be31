package com.galbelia.app.ui.editor.components.panels

import com.galbelia.app.captions.CaptionSegment

// Maps a list index to the key of the caption at that index
class CaptionGeneratorPanelItemKeys(
    private val key: (Int, CaptionSegment) -> Any,
    private val items: List<CaptionSegment>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Throws if index is outside items; the key itself comes from the supplied function.
        return key(index, items[index])
    }
}
