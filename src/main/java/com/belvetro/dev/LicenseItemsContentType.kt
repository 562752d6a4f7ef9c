/*
 * Turns a list index into that item's content type, which may be null, and out-of-range indexes
 * throw.
 */
package com.belvetro.dev

// items() 的 contentType：按下标取出条目后再求 contentType。
class LicenseItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
