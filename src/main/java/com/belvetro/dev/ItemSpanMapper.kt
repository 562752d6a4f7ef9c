/*
 * Adapts an item-based span function to the index-based form that a lazy grid expects, and
 * resolves each index through the captured items list.
 */
package com.belvetro.dev

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import kotlin.jvm.internal.Lambda

class ItemSpanMapper(
    private val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    private val items: List<Any?>,
) : Lambda<GridItemSpan>(2), Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * For index 2, span receives the same scope and items[2], so the list must match the grid's
     * item count.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
