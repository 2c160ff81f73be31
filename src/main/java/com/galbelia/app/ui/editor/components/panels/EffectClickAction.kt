/*
 * Packs one effect name and two callbacks into a no-argument function that can serve as a click
 * handler.
 */
package com.galbelia.app.ui.editor.components.panels

import com.galbelia.app.effects.EffectRegistry

// Only effects the registry implements react to a click.
class EffectClickAction(private val effect: String, private val onPreviewEffect: (String) -> Unit, private val onEffectClicked: (String) -> Unit) : () -> Unit {
    override fun invoke() {
        if (EffectRegistry.isImplemented(effect)) {
            // Preview runs before the click callback, and both get the same name.
            onPreviewEffect.invoke(effect)
            onEffectClicked.invoke(effect)
        }
    }
}
