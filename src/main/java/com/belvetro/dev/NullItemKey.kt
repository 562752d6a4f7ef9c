/*
 * A singleton one-argument lambda that ignores its input and always returns null.
 */
package com.belvetro.dev

import kotlin.jvm.internal.Lambda

object NullItemKey : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}
