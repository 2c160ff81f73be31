package com.galbelia.app.ui.editor.components.panels

import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * UNCHECKED_CAST is suppressed because each composableLambdaInstance result is cast to the plain
 * composable function type.
 */
@Suppress("ktlint:standard:property-naming", "UNCHECKED_CAST")
internal object `ComposableSingletons$EffectsPanelKt` {
    /**
     * Being an object property, this is built once and shared by every caller.
     */
    val lambda_1: @Composable () -> Unit =
        composableLambdaInstance(
            1315232264,
            false,
            `ComposableSingletons$EffectsPanelKt$1`.INSTANCE,
        ) as @Composable () -> Unit

    val lambda_2: @Composable () -> Unit =
        composableLambdaInstance(
            2071833969,
            false,
            `ComposableSingletons$EffectsPanelKt$2`.INSTANCE,
        ) as @Composable () -> Unit
}
