/*
 * On the first drawn frame of a tracked screen, records its size and tells its receiver, ignoring
 * other uids and closed meetings.
 */
package com.belvetro.dev

internal class FirstRemoteVideoFrameDrawnCoroutine(
    private val owner: ArtcMeeting,
    private val uid: String,
    private val width: Int,
    private val height: Int,
) {

    fun run() {
        owner.apply {
            if (closed) return
            if (uid !in screens) return
            updateScreenSize(uid, width, height)
            receivers[uid]?.videoDecoded()
        }
    }
}
