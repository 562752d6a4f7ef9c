/*
 * Turns a list index into that item's key, and out-of-range indexes throw.
 */
package com.belvetro.dev

// items() 的 key：按下标取出条目后再求 key。
class LicenseItemsKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
