package com.galbelia.app.ui.editor.components.panels

import androidx.compose.runtime.Composable

/**
 * The effects library's icon slots: the back icon (EffectsPanelLambda1) and the reset icon
 * (EffectsPanelLambda2).
 */
@Suppress("ktlint:standard:property-naming")
internal object `ComposableSingletons$EffectsPanelKt` {
    /**
     * Being an object property, this is built once and shared by every caller.
     */
    val lambda_1: @Composable () -> Unit = { EffectsPanelLambda1() }

    val lambda_2: @Composable () -> Unit = { EffectsPanelLambda2() }
}
