/*
 * Models the join result as a sealed type with one variant per media backend, so callers branch
 * exhaustively yet read the three optional shared tokens from either variant.
 */
package com.belvetro.dev

import com.alivc.rtc.AliRtcAuthInfo

/** 入会接口的返回结果，按媒体后端区分。 */
sealed interface JoinResponse {
    /**
     * All three are nullable in both variants, so callers must handle each missing token.
     */
    val mediaToken: String?
    val sessionToken: String?
    val diagnosticToken: String?

    /** 阿里云 ARTC 入会信息。 */
    class Artc(
        val info: AliRtcAuthInfo,
        val name: String,
        val chatToken: String,
        val viewer: Boolean,
        override val mediaToken: String?,
        override val sessionToken: String?,
        override val diagnosticToken: String?,
    ) : JoinResponse

    // LiveKit 入会信息：token 与服务地址 livekitUrl。
    class LiveKit(
        val token: String,
        val livekitUrl: String,
        override val mediaToken: String?,
        override val sessionToken: String?,
        override val diagnosticToken: String?,
    ) : JoinResponse
}
