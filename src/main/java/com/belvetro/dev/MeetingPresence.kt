/*
 * Tracks whether no other participant is visible. Callers edit mediaPeers or chatPeers, then call
 * update so soloSince starts or clears.
 */
package com.belvetro.dev

/**
 * 判定"是否独自在会中"所需的一小段状态。
 *
 * 参会者由媒体层名单和聊天层名单（[chatPeers]）合并得出；聊天名单尚未获取（null）时不判定为独处。
 */
class MeetingPresence {
    /** 媒体层当前的参会者 id。 */
    val mediaPeers = mutableSetOf<String>()

    /** 聊天层名单里的参会者 id；还没拿到时是 null——和"空集"（确实没人）不是一回事。 */
    var chatPeers: Set<String>? = null

    /** 媒体层和聊天层都看不到其他参会者的起始时刻；任一层出现他人即清除。 */
    var soloSince: Long? = null
        /**
         * Only update writes this, so callers must call update after changing either roster.
         */
        private set

    /** 合并媒体层和聊天层两层名单，得出当前"能看到的参会者"集合。 */
    val participants: Set<String> get() = mediaPeers + (chatPeers ?: emptySet())

    /**
     * 重新判定是否独处：媒体已连接且两层名单都为空（chatPeers 为空集而非 null）时记下开始独处的时刻，
     * 已在计时则保留原值；否则清掉计时。
     */
    fun update(mediaConnected: Boolean, now: Long) {
        // Copied to a local so the null check can smart-cast a mutable property.
        val chat = chatPeers
        soloSince = if (mediaConnected && mediaPeers.isEmpty() && chat != null && chat.isEmpty()) {
            soloSince ?: now
        } else {
            null
        }
    }
}
