package com.galbelia.app.ui.editor.components.panels

import com.galbelia.app.captions.CaptionSegment

// All caption rows share the same (null) content type
class CaptionGeneratorPanelItemContentType(
    private val items: List<CaptionSegment>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still indexed so an out-of-range index throws, as the key lookup does.
        items[index]
        return null
    }
}
