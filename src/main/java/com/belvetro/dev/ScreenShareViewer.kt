/*
 * Shows one of three sources, a bitmap, an ArtcScreen view rendered by its session, or a LiveKit
 * video track drawn by a TextureViewRenderer, sized to the container at the source's aspect ratio
 * and moved by shared zoom and pan state. Tap and transform gestures update that state, and every
 * source draws through a graphicsLayer that reads it. The received frame size, taken from the
 * bitmap, the screen's dimensions or the renderer's frames, sets the aspect ratio and resets the
 * view when orientation flips. For remote tracks, a VideoSinkVisibility reports the wanted
 * resolution from the displayed size, zoom and quality, while lifecycle observers notify it and
 * rebuild the renderer after a stop and start.
 */
package com.belvetro.dev

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.room.track.video.VideoSinkVisibility
import livekit.org.webrtc.VideoFrame
import kotlin.ranges.coerceIn

// 限制平移量，使放大后的画面不会移出容器
private fun Offset.bounded(size: IntSize, scale: Float): Offset {
    // The limit is half the extra width that scaling adds. For example, a width of 1000 at scale
    // 2.5 gives 750, so x stays within plus or minus 750. At scale 1 the limit is 0, which forces
    // the pan back to centre.
    val maxX = size.width * (scale - 1f) / 2f
    val maxY = size.height * (scale - 1f) / 2f
    return Offset(x.coerceIn(-maxX, maxX), y.coerceIn(-maxY, maxY))
}

/**
 * 显示图片、ARTC 画面或 LiveKit 视频轨道（使用 AndroidView 包装 TextureViewRenderer），支持缩放和拖动
 */
@Composable
fun ScreenShareViewer(
    room: Room? = null,
    track: VideoTrack? = null,
    modifier: Modifier = Modifier,
    quality: ViewQuality = ViewQuality.AUTO,
    onTap: (() -> Unit)? = null,
    bitmap: Bitmap? = null,
    screen: ArtcScreen? = null,
    onPictureRequest: ((String) -> Unit)? = null,
) {
    // The gesture handlers restart only when the track changes, so they read the latest onTap
    // through this state.
    val currentOnTap by rememberUpdatedState(onTap)
    // Changing the track, the bitmap or the screen id drops all remembered zoom, pan, sizes and
    // effects, so each source starts fresh.
    key(track, bitmap, screen?.id) {
        var zoom by remember { mutableFloatStateOf(1f) }
        var pan by remember { mutableStateOf(Offset.Zero) }
        var size by remember { mutableStateOf(IntSize.Zero) }
        // Screens and tracks start at zero and are filled in later by the screen effect or by the
        // first renderer frame.
        var receivedSize by remember {
            mutableStateOf(
                when {
                    bitmap != null -> IntSize(bitmap.width, bitmap.height)
                    else -> IntSize.Zero
                }
            )
        }
        var displayedSize by remember { mutableStateOf(IntSize.Zero) }
        LaunchedEffect(screen?.width, screen?.height) {
            screen?.let {
                val next = IntSize(it.width, it.height)
                // Zoom resets only when a size was already known and orientation flips, for
                // example from 1920x1080 to 1080x1920.
                if (receivedSize.width > 0 && receivedSize.landscape() != next.landscape()) {
                    zoom = 1f
                    pan = Offset.Zero
                }
                receivedSize = next
            }
        }
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        var resumeVersion by remember(track, lifecycle) { mutableIntStateOf(0) }
        DisposableEffect(track, lifecycle) {
            // addObserver replays the events up to the current state, so the first ON_START would
            // otherwise count as a resume. Only a start that follows a stop bumps the counter.
            var wasStarted = false
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP) wasStarted = true
                if (event == Lifecycle.Event.ON_START && wasStarted) {
                    wasStarted = false
                    // Bumping the counter gives a new sinkVisibility and, through
                    // key(resumeVersion), a new renderer attached to the track.
                    resumeVersion++
                }
            }
            lifecycle.addObserver(observer)
            onDispose {
                lifecycle.removeObserver(observer)
            }
        }
        val sinkVisibility = remember(track, lifecycle, resumeVersion) {
            object : VideoSinkVisibility() {
                var dimensions = Track.Dimensions(width = 0, height = 0)
                /**
                 * Visibility needs the lifecycle to be at least STARTED and nonzero dimensions,
                 * and the dimensions stay zero until the renderer's displayed size is known.
                 */
                override fun isVisible(): Boolean =
                    lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) &&
                        dimensions.width > 0 &&
                        dimensions.height > 0

                override fun size(): Track.Dimensions = dimensions
            }
        }
        LaunchedEffect(sinkVisibility, displayedSize, zoom, quality) {
            sinkVisibility.dimensions = when {
                displayedSize.width <= 0 -> Track.Dimensions(0, 0)
                // SMOOTH and SHARP request fixed sizes. AUTO scales the displayed size by zoom, so
                // 540x960 at zoom 2 requests 1080x1920.
                quality == ViewQuality.SMOOTH -> Track.Dimensions(160, 160)
                quality == ViewQuality.SHARP -> Track.Dimensions(4096, 4096)
                else -> Track.Dimensions((displayedSize.width * zoom).toInt(), (displayedSize.height * zoom).toInt())
            }
            // Changing dimensions alone does not reach the track; notifyChanged makes it read size
            // and visibility again.
            sinkVisibility.notifyChanged()
        }
        DisposableEffect(sinkVisibility, lifecycle) {
            // isVisible depends on the lifecycle state, so every lifecycle event prompts a fresh
            // check.
            val observer = LifecycleEventObserver { _, _ ->
                sinkVisibility.notifyChanged()
            }
            lifecycle.addObserver(observer)
            onDispose {
                lifecycle.removeObserver(observer)
            }
        }
        BoxWithConstraints(
            modifier = modifier
                .clipToBounds()
                .background(Color.Black)
                .onSizeChanged {
                    size = it
                    // A smaller container shrinks the allowed range, so the pan is clamped again
                    // to keep the content covering the view.
                    pan = pan.bounded(size, zoom)
                }
                .pointerInput(track) {
                    detectTapGestures(
                        onDoubleTap = {
                            zoom = if (zoom > 1f) 1f else 2.5f
                            pan = Offset.Zero
                        },
                        onTap = { currentOnTap?.invoke() }
                    )
                }
                .pointerInput(track) {
                    detectTransformGestures { centroid, panChange, zoomChange, _ ->
                        val nextZoom = (zoom * zoomChange).coerceIn(1f, 5f)
                        val focusOffset = centroid - Offset(size.width / 2f, size.height / 2f)
                        // The point under the centroid stays fixed while zooming. With the
                        // centroid 100 right of centre, pan 0 and zoom going from 1 to 2, the pan
                        // becomes (0-100)*2+100 = -100, which cancels the point's move from 100 to
                        // 200.
                        val nextPan = ((pan - focusOffset) * (nextZoom / zoom) + focusOffset) + panChange
                        pan = nextPan.bounded(size, nextZoom)
                        zoom = nextZoom
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // Until a size arrives, the ratio falls back to 1, which gives a square box.
            val videoRatio = if (receivedSize.height > 0) receivedSize.width.toFloat() / receivedSize.height.toFloat() else 1f
            // Fits inside the container. A 400x800 dp box with a 16:9 source gives a width of
            // min(400, 1422) = 400 and a height of 225.
            val videoWidth = minOf(maxWidth, maxHeight * videoRatio)
            val videoHeight = videoWidth / videoRatio
            val fitModifier = Modifier
                .width(videoWidth)
                .height(videoHeight)
                .graphicsLayer {
                    scaleX = zoom
                    scaleY = zoom
                    translationX = pan.x
                    translationY = pan.y
                }
            if (bitmap != null) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "图片",
                    modifier = fitModifier
                )
            } else if (screen != null) {
                // A new receiver or renderVersion rebuilds the view, and onRelease detaches the
                // old one from the session.
                key(screen.receiver, screen.renderVersion) {
                    AndroidView(
                        factory = { context ->
                            screen.session.render(context, screen.id, screen.receiver)
                        },
                        modifier = fitModifier,
                        onRelease = { view -> screen.session.detach(screen.id, view) }
                    )
                }
            } else if (room != null && track != null) {
                key(resumeVersion) {
                    AndroidView(
                        factory = { context ->
                            object : TextureViewRenderer(context) {
                                private var lastReportedSize = IntSize.Zero

                                override fun onFrame(frame: VideoFrame) {
                                    val nextSize = IntSize(frame.rotatedWidth, frame.rotatedHeight)
                                    // Work happens only when the rotated size changes. post moves
                                    // the state writes onto the view's UI thread instead of the
                                    // frame callback's thread.
                                    if (nextSize != lastReportedSize) {
                                        lastReportedSize = nextSize
                                        post {
                                            if (receivedSize.width > 0 && receivedSize.landscape() != nextSize.landscape()) {
                                                zoom = 1f
                                                pan = Offset.Zero
                                            }
                                            receivedSize = nextSize
                                        }
                                    }
                                    // Passing the frame on keeps it drawn; the size check only
                                    // watches the frames.
                                    super.onFrame(frame)
                                }
                            }.apply {
                                room.initVideoRenderer(this)
                                // Only remote tracks take the visibility hint that limits the
                                // resolution requested from the sender.
                                if (track is RemoteVideoTrack) {
                                    track.addRenderer(this, sinkVisibility)
                                } else {
                                    track.addRenderer(this)
                                }
                            }
                        },
                        modifier = Modifier
                            .width(videoWidth)
                            .height(videoHeight)
                            .onGloballyPositioned {
                                // Reported before the graphicsLayer, so this is the unzoomed
                                // layout size that AUTO multiplies by zoom.
                                displayedSize = it.size
                            }
                            .graphicsLayer {
                                scaleX = zoom
                                scaleY = zoom
                                translationX = pan.x
                                translationY = pan.y
                            },
                        onRelease = { rendererView ->
                            track.removeRenderer(rendererView)
                            rendererView.release()
                        }
                    )
                }
            }
            // The button appears only for a screen still waiting for a picture, and only when a
            // handler is given.
            if (screen != null && screen.waitingForPicture && onPictureRequest != null) {
                Button(onClick = { onPictureRequest(screen.id) }) { Text("请求画面") }
            }
        }
    }
}

/**
 * Width must be strictly greater, so a square size counts as portrait.
 */
private fun IntSize.landscape(): Boolean = width > height
