/*
 * Phone brands that get vendor-specific background guidance. aliases are lowercase substrings
 * matched against Build.BRAND and Build.MANUFACTURER in declaration order; family picks the
 * vendor steps (sub-brands share their maker's family); label is the name shown in the page
 * title. OTHER matches nothing and gets only the generic steps.
 */
package com.belvetro.dev

enum class GuidanceBrand(
    val aliases: List<String>,
    val family: String,
    val label: String,
    val needsExtraGuidance: Boolean = true,
) {
    HUAWEI(listOf("huawei"), "huawei", "华为"),
    HONOR(listOf("honor"), "huawei", "荣耀"),
    XIAOMI(listOf("xiaomi"), "xiaomi", "小米"),
    REDMI(listOf("redmi"), "xiaomi", "红米"),
    OPPO(listOf("oppo"), "oppo", "OPPO"),
    ONEPLUS(listOf("oneplus"), "oppo", "一加"),
    REALME(listOf("realme"), "oppo", "realme"),
    VIVO(listOf("vivo"), "vivo", "vivo"),
    IQOO(listOf("iqoo"), "vivo", "iQOO"),
    MEIZU(listOf("meizu"), "meizu", "魅族"),
    SAMSUNG(listOf("samsung"), "samsung", "三星"),
    OTHER(emptyList(), "other", "", false),
}
