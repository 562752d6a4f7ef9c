/*
 * Wraps the SDK's surface listener so a remote screen view is rebound when its surface appears,
 * and records drawn frames. Each callback first goes to the SDK listener. It then acts only while
 * the meeting is open and this receiver still owns the view.
 */
package com.belvetro.dev

import android.graphics.SurfaceTexture
import android.view.TextureView
import android.view.View

internal class RenderSurfaceListener(
    private val sdkListener: TextureView.SurfaceTextureListener,
    private val meeting: ArtcMeeting,
    private val receiver: ScreenReceiver<View>,
    private val view: TextureView,
    private val id: String,
) : TextureView.SurfaceTextureListener by sdkListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        sdkListener.onSurfaceTextureAvailable(surface, width, height)
        if (!meeting.closed && receiver.owns(view, meeting.receivers[id])) {
            meeting.bindScreenCanvas(id, view)
        }
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        sdkListener.onSurfaceTextureUpdated(surface)
        if (
            !meeting.closed &&
            receiver.owns(view, meeting.receivers[id])
        ) {
            // Captured before pictureDrawn so the refresh below depends on whether a picture was
            // awaited before this frame.
            val waitingForPicture = receiver.waitingForPicture
            if (receiver.pictureDrawn()) {
                meeting.diagnostics.record("screen_canvas_frame")
                // Only a picture drawn while one was awaited refreshes the meeting state.
                if (waitingForPicture) meeting.changed()
            }
        }
    }
}
