/*
 * Stand-in for the LiveKit Android client's VideoSinkVisibility: a renderer's visibility hint that
 * a remote video track reads again on notifyChanged.
 */
package io.livekit.android.room.track.video

import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import java.util.concurrent.CopyOnWriteArrayList

abstract class VideoSinkVisibility {
    internal val tracks = CopyOnWriteArrayList<RemoteVideoTrack>()

    abstract fun isVisible(): Boolean
    abstract fun size(): Track.Dimensions

    fun notifyChanged() {
        tracks.forEach { it.visibilityChanged() }
    }
}
