/*
 * Fetches a playback URL for the given id and shows a player, a retry button or a spinner,
 * depending on which state is current. The fetch effect and the player's error listener both write
 * the shared urlFailed flag. Setting that flag drops the player effect from composition and shows
 * the retry button. The player effect creates an ExoPlayer on each lifecycle start and releases it
 * on stop, and the position and play state it saves carry across those cycles.
 */
package com.belvetro.dev

import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.util.concurrent.CancellationException

/**
 * Full-screen Media3 video playback for chat video attachments. Resolves a
 * playback URL through the session, then plays it in a dark full-screen
 * dialog. The player is released when the lifecycle stops or the effect is
 * disposed, and resumes from the saved position on start.
 */
@OptIn(UnstableApi::class)
@Composable
fun ChatVideoPlayer(
    id: String,
    session: CallSession,
    onSave: () -> Unit,
    onClose: () -> Unit,
) {
    // Bumping the retry counter resets the URL state and relaunches the fetch.
    val retries = remember(id) { mutableIntStateOf(0) }
    // Keying on the retry counter means a retry clears both url and urlFailed, so the screen
    // returns to the spinner until the new fetch finishes.
    var url by remember(id, retries.intValue) { mutableStateOf<String?>(null) }
    var urlFailed by remember(id, retries.intValue) { mutableStateOf(false) }

    LaunchedEffect(id, retries.intValue) {
        try {
            url = session.videoPlayUrl(id)
        } catch (ce: CancellationException) {
            // Rethrown so that cancelling the fetch, such as when id changes or the dialog leaves
            // composition, is not shown as a failure.
            throw ce
        } catch (_: Exception) {
            urlFailed = true
        }
    }

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val context = LocalContext.current
        val currentUrl = url

        // Keyed by the URL, so a new URL starts with no player until its start effect runs.
        var player by remember(currentUrl) { mutableStateOf<ExoPlayer?>(null) }

        // When urlFailed becomes true this block leaves composition, which disposes the effect and
        // releases the player.
        if (currentUrl != null && !urlFailed) {
            // Remembered outside the effect, so a stop at 12,000 ms followed by a start resumes at
            // 12,000 ms; a new URL resets these to 0 and playing.
            var seekMs by remember(currentUrl) { mutableStateOf(0L) }
            var playWhenReady by remember(currentUrl) { mutableStateOf(true) }
            LifecycleStartEffect(currentUrl) {
                val p = ExoPlayer.Builder(context).build()
                val errListener = object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        // A playback error is handled the same way as a failed URL fetch, which
                        // tears down the player and offers a retry.
                        urlFailed = true
                    }
                }
                p.addListener(errListener)
                p.setMediaItem(MediaItem.fromUri(currentUrl), seekMs)
                p.playWhenReady = playWhenReady
                p.prepare()
                player = p
                onStopOrDispose {
                    // Saved before release() so the next start can restore them.
                    seekMs = p.currentPosition
                    playWhenReady = p.playWhenReady
                    // Cleared before release, so the next recomposition shows the spinner and the
                    // view is not bound to a released player.
                    player = null
                    p.release()
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .systemBarsPadding(),
            contentAlignment = Alignment.TopStart,
        ) {
            // Order matters here: a failure wins even when a player still exists. The spinner
            // covers both a pending fetch and the gap before the next lifecycle start.
            when {
                urlFailed -> {
                    TextButton(
                        onClick = { retries.intValue++ },
                        modifier = Modifier.align(Alignment.Center),
                    ) { Text("Tap to retry", color = Color.White) }
                }
                player != null -> {
                    // update runs again whenever player changes, which binds each new instance to
                    // the same view; onRelease detaches the player when the view leaves
                    // composition.
                    AndroidView(
                        factory = { ctx ->
                            PlayerView(ctx).apply {
                                setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                            }
                        },
                        update = { pv ->
                            pv.player = player
                        },
                        onRelease = { pv ->
                            pv.player = null
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                else -> {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = Color.White,
                    )
                }
            }

            // Toolbar
            Row(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .background(Color.Black.copy(alpha = 0.65f)),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Declared after the content so it draws on top, and it stays usable in the
                // loading, failed and playing states.
                TextButton(onClick = onSave) {
                    Text("Save to gallery", color = Color.White)
                }
                TextButton(onClick = onClose) {
                    Text("Close", color = Color.White)
                }
            }
        }
    }
}
