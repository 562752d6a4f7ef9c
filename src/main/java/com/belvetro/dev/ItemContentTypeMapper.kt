/*
 * Maps a lazy-layout index to its item's content type by applying contentType to the item at that
 * index.
 */
package com.belvetro.dev

import kotlin.jvm.internal.Lambda

class ItemContentTypeMapper(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    /**
     * The result may be null whenever contentType returns null.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
