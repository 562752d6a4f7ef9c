/*
 * Reports a new audio route to audio under the artc tag and signals a change, unless the meeting
 * is closed.
 */
package com.belvetro.dev

import com.alivc.rtc.AliRtcEngine

internal class AudioRouteChangedCoroutine(
    private val owner: ArtcMeeting,
    private val route: AliRtcEngine.AliRtcAudioRouteType,
) {

    fun run() {
        owner.apply { if (closed) return; audio.output("artc", route.name); changed() }
    }
}
