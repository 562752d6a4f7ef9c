/*
 * Converts a lazy-list index into a key by looking up that item and applying the key function to
 * it.
 */
package com.belvetro.dev

import kotlin.jvm.internal.Lambda

class ItemKeyMapper(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
