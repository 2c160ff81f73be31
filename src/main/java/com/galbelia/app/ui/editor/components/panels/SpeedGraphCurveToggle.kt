/*
 * A no-argument callback that passes true to the optional curve-toggle handler and does nothing
 * when that handler is null.
 */
package com.galbelia.app.ui.editor.components.panels

private class SpeedGraphCurveToggle(
    private val onToggleSpeedGraphCurve: ((Boolean) -> Unit)?
) : Function0<Unit> {
    override fun invoke() {
        val function1 = onToggleSpeedGraphCurve
        if (function1 != null) {
            function1.invoke(true)
        }
    }
}
