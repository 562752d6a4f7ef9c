/*
 * A fixed set of viewing quality options, each paired with a label string.
 */
package com.belvetro.dev

enum class ViewQuality(
    val label: String
) {
    AUTO("\u81ea\u52a8"),
    SMOOTH("\u6d41\u7545\u4f18\u5148"),
    SHARP("\u6e05\u6670\u4f18\u5148")
}
