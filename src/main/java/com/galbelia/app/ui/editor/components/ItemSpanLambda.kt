/*
 * Turns a per-item grid span function into one that takes the span scope and a list index. An
 * index outside items throws from List.get.
 */
package com.galbelia.app.ui.editor.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ItemSpanLambda<T>(
    private val span: (LazyGridItemSpanScope, T) -> GridItemSpan,
    private val items: List<T>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, position: Int): GridItemSpan =
        span(scope, items[position])
}
