/*
 * Ignores its argument and returns null, so no item gets a distinct content type.
 */
package com.belvetro.dev

// LazyColumn items() 默认的 contentType：始终为 null。
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
