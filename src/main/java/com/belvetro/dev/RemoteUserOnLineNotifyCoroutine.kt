/*
 * Adds a user who came online to media peers and signals a change, ignoring admin_monitor_ uids
 * and closed meetings.
 */
package com.belvetro.dev

internal class RemoteUserOnLineNotifyCoroutine(
    private val owner: ArtcMeeting,
    private val uid: String,
) {

    fun run() {
        owner.apply {
            if (closed || uid.startsWith("admin_monitor_")) return
            presence.mediaPeers.add(uid)
            changed()
        }
    }
}
