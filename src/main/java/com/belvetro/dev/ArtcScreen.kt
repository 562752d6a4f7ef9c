/*
 * Groups a shared screen's meeting session, id, pixel size, receiver, render version and
 * picture-waiting flag into one immutable record.
 */
package com.belvetro.dev

import android.view.View

class ArtcScreen(
    internal val session: ArtcMeeting,
    val id: String,
    val width: Int,
    val height: Int,
    internal val receiver: ScreenReceiver<View>,
    val renderVersion: Int,
    val waitingForPicture: Boolean
)
