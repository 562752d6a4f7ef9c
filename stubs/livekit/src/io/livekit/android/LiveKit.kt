/*
 * Stand-in for the LiveKit Android client's entry point: creates an in-process Room.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

/** adaptiveStream pauses a remote video track while none of its renderers is visible. */
data class RoomOptions(val adaptiveStream: Boolean = false, val dynacast: Boolean = false)

object LiveKit {
    fun create(appContext: Context, options: RoomOptions = RoomOptions()): Room =
        Room(appContext.applicationContext ?: appContext, options)
}
