/*
 * Starts screen sharing by creating a screencast track from the media projection result, running
 * it as a foreground service with an ongoing notification, starting capture, then publishing it
 * and refreshing participants. Failures release the share and put the error message into state,
 * and cancellation also releases it but is rethrown. The starting flag is cleared in every case.
 */
package com.belvetro.dev

import android.content.Intent
import androidx.core.app.NotificationCompat
import io.livekit.android.room.track.Track
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal suspend fun CallSession.startSharingRoutine(snapshot: RoomUiState, data: Intent) {
    try {
        val processor = if (snapshot.disableFrameRepeat) null else FrameRepeatProcessor()
        // The field is assigned even when null, so turning off frame repeat also clears any
        // earlier processor.
        frameRepeater = processor
        val track = room.localParticipant.createScreencastTrack(
            name = "screen",
            mediaProjectionPermissionResultData = data,
            options = room.screenShareTrackCaptureDefaults,
            videoProcessor = processor,
        ) { scope.launch { onScreenTrackStopped(it) } }
        screenTrack = track
        // Android requires a foreground service during media projection capture, so the service
        // starts before startCapture.
        track.startForegroundService(
            ArtcShareService.NOTIFICATION_ID,
            NotificationCompat.Builder(application, "call")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(application.getString(R.string.meeting_brand) + " · 正在共享屏幕")
                .setOngoing(true)
                .build()
        )
        track.startCapture()
        publishLiveKitScreen(track)
        refreshParticipants()
    } catch (cancellation: CancellationException) {
        releaseScreenShare()
        // Rethrown so cancellation reaches the caller instead of being shown as an error.
        throw cancellation
    } catch (exception: Exception) {
        releaseScreenShare()
        // Fallback text for exceptions that carry no message.
        val message = exception.message ?: "屏幕共享失败"
        mutableState.update { it.copy(sharing = false, error = message) }
    } finally {
        // The pending flag is cleared whatever the outcome.
        mutableState.update { it.copy(shareChanging = false) }
    }
}

private suspend fun CallSession.onScreenTrackStopped(track: Track) {
    CallSessionTrackStopped(this, track)()
}
