/*
 * Drives chat end to end inside a joined meeting, with a second LiveKit participant sending and
 * receiving on the "lk.chat", "lk.chat.image" and "lk.chat.video" stream topics. Each test runs
 * prepare, newRoom, peer and join, then acts through CallSession or the views and waits with
 * awaitState. ChatView is found in the activity's View tree and read through its TextViews and
 * content descriptions. Gallery saves land in MediaRows, registered under the MediaStore
 * authority.
 */
package com.belvetro.dev

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import io.livekit.android.room.datastream.StreamBytesOptions
import io.livekit.android.room.datastream.StreamTextOptions
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** A MediaStore for gallery saves: rows keep their values, each row's file lives in the cache. */
class MediaRows : ContentProvider() {
    /**
     * Holds the values of each inserted row, keyed by the URI that insert returned.
     */
    val rows = mutableMapOf<Uri, ContentValues>()
    fun file(uri: Uri) = File(context!!.cacheDir, "media-${uri.lastPathSegment}")
    override fun onCreate() = true
    /**
     * Numbers rows from 1 by appending the current row count plus one to the table URI, and stores
     * a copy of the values.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, "${rows.size + 1}").also { rows[it] = ContentValues(values) }
    /**
     * Merges the new values into an existing row and reports one row changed. An unknown URI
     * changes nothing and reports 0.
     */
    override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<out String>?) =
        rows[uri]?.run { putAll(values); 1 } ?: 0
    override fun delete(uri: Uri, where: String?, args: Array<out String>?) = if (rows.remove(uri) != null) 1 else 0
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun query(uri: Uri, projection: Array<out String>?, where: String?, args: Array<out String>?, order: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
}

class ChatTest : AppTest() {
    /**
     * Walks a view and all its descendants in pre-order, built lazily.
     */
    private fun View.tree(): Sequence<View> = sequence {
        yield(this@tree)
        if (this@tree is ViewGroup) for (i in 0 until childCount) yieldAll(getChildAt(i).tree())
    }

    private fun openChat(): ChatView {
        compose.onNodeWithContentDescription("聊天").performClick()
        awaitState { it.chatExpanded }
        // single() fails unless exactly one ChatView is attached.
        return compose.activity.window.decorView.tree().filterIsInstance<ChatView>().single()
    }

    /**
     * EditText is left out, so text typed into the input box does not count as a shown message
     * line.
     */
    private fun ChatView.texts() = tree().filter { it is TextView && it !is EditText }.map { (it as TextView).text.toString() }.toList()

    /**
     * Takes the last match in pre-order, so when several views share a description, the one latest
     * in the tree is used.
     */
    private fun ChatView.described(text: String) = tree().last { it.contentDescription == text }

    /** Hands an intent that ChatView started, or one built here, to the running MainActivity. */
    private fun deliver(intent: Intent) {
        // waitForIdle lets Compose settle after the activity handles the intent, before the test
        // inspects the screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent)
        compose.waitForIdle()
    }

    private fun jpeg(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 120, 200)) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    private fun file(name: String, bytes: ByteArray): Uri = Uri.fromFile(File(app.cacheDir, name).apply { writeBytes(bytes) })

    /**
     * Registers a new MediaRows under the MediaStore authority, so the app's gallery inserts,
     * updates and file writes go to it.
     */
    private fun gallery() = Robolectric.setupContentProvider(MediaRows::class.java, MediaStore.AUTHORITY)

    /** The file of the only gallery row, after checking that it sits in [table] under [path] and is no longer pending. */
    private fun MediaRows.saved(table: Uri, path: String): File {
        // single() also asserts that the save created exactly one row.
        val (row, values) = rows.entries.single()
        assertTrue(row.toString().startsWith("$table/"))
        assertEquals(path, values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // The row must end with IS_PENDING 0, whatever value was set at insert.
        assertEquals(0, values.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        return file(row)
    }

    @Test fun chatTextIsSentReceivedAndRetried() {
        prepare()
        val code = newRoom()
        val other = peer(code)
        val received = mutableListOf<String>()
        // Collects each whole text the app sends on "lk.chat", joining the stream's chunks.
        other.registerTextStreamHandler("lk.chat") { reader, _ -> received += runBlocking { reader.readAll().joinToString("") } }
        join(code)
        runBlocking { other.localParticipant.sendText("你好", StreamTextOptions("lk.chat")) }
        // A message that arrives while chat is closed raises the unread count, which appears as
        // the badge "1".
        awaitState { it.unread == 1 }
        compose.onNodeWithText("1").assertExists()
        val chat = openChat()
        // Opening chat resets the unread count to zero.
        assertEquals(0, state.unread)
        // The sender line starts with the peer's name followed by " · ".
        assertTrue(chat.texts().any { it.startsWith("${other.localParticipant.name} · ") } && "你好" in chat.texts())

        chat.input.setText("hello")
        chat.described("发送").performClick()
        // Waits until the sent message has left both the sending and the failed states.
        awaitState { s -> s.messages.any { it.mine && it.text == "hello" && !it.sending && !it.failed } }
        assertEquals(listOf("hello"), received)
        // A delivered message shows neither the "发送中" nor the "发送失败" status line.
        assertFalse(chat.texts().any { it.startsWith("发送中") || it.startsWith("发送失败") })

        // The link drops off the main thread, so the app learns of it only after the send is under way.
        Thread { session.room.simulateReconnecting() }.apply { start(); join() }
        chat.input.setText("again")
        chat.described("发送").performClick()
        // The send made while reconnecting must end failed, and its message shows the tappable
        // "发送失败 · 点击重发" line.
        awaitState { s -> s.connection == "reconnecting" && s.messages.any { it.text == "again" && it.failed } }
        assertTrue("发送失败 · 点击重发" in chat.texts())
        session.room.simulateReconnected()
        awaitState { it.connection == "connected" }
        // Tapping the failed line resends the message once the room is connected again.
        chat.tree().first { it is TextView && it.text == "发送失败 · 点击重发" }.performClick()
        awaitState { s -> s.messages.any { it.text == "again" && !it.failed && !it.sending } }
        // The peer got "again" only once, so the failed attempt never reached it.
        assertEquals(listOf("hello", "again"), received)
    }

    @Test fun chatImageIsSentReceivedViewedAndSaved() {
        prepare()
        val code = newRoom()
        val other = peer(code)
        val received = mutableListOf<ByteArray>()
        other.registerByteStreamHandler("lk.chat.image") { reader, _ ->
            received += runBlocking { reader.flow.toList() }.reduce(ByteArray::plus)
        }
        join(code)
        // Sends a 2400×1200 JPEG, larger than the 1600-pixel limit checked in ChatRulesTest.
        session.sendImage(file("big.jpg", jpeg(2400, 1200)), session.chatEpoch)
        awaitState { s -> s.messages.any { it.mine && it.image != null && !it.sending && !it.failed } }
        // Decodes only the bounds, to check the sent image's type and size.
        val sent = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        received.single().let { BitmapFactory.decodeByteArray(it, 0, it.size, sent) }
        assertEquals("image/jpeg", sent.outMimeType)
        // The sent copy is scaled so that its long side is 1600, down from 2400.
        assertEquals(1600, maxOf(sent.outWidth, sent.outHeight))

        runBlocking { other.localParticipant.sendBytes(jpeg(300, 200), StreamBytesOptions("lk.chat.image")) }
        // messages.last() is taken as the peer's image, since it is the latest message.
        val incoming = awaitState { s -> s.messages.any { !it.mine && it.image != null } }.messages.last()
        assertEquals(other.localParticipant.name, incoming.sender)
        // A 300-pixel image is within the limits and arrives at its own width.
        assertEquals(300, incoming.image!!.width)
        openChat().described("图片，点击查看，长按保存").performClick()
        // The tap starts an activity. Its intent is handed back to MainActivity, after which the
        // 保存 and 关闭 buttons are used.
        deliver(shadowOf(app).nextStartedActivity)
        val gallery = gallery()
        compose.onNodeWithText("保存").performClick()
        // Success is reported both in state.message and as a toast.
        awaitState { it.message == "已保存到相册" }
        assertEquals("已保存到相册", ShadowToast.getTextOfLatestToast())
        val saved = gallery.saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/随行会议")
        assertEquals(300, BitmapFactory.decodeFile(saved.path).width)
        compose.onNodeWithText("关闭").performClick()
        // 关闭 dismisses the viewer, and the 保存 button goes with it.
        compose.onNodeWithText("保存").assertDoesNotExist()
    }

    @Test fun chatVideoIsUploadedReceivedSavedAndRejected() {
        prepare()
        val code = newRoom()
        val other = peer(code)
        val payloads = mutableListOf<String>()
        other.registerTextStreamHandler("lk.chat.video") { reader, _ -> payloads += runBlocking { reader.readAll().joinToString("") } }
        join(code)
        // The 200,000 random bytes are not a real video. Duration, size and the poster frame come
        // only from the metadata registered below for this URI's data source.
        val video = Random.nextBytes(200_000)
        val uri = file("clip.mp4", video)
        val source = DataSource.toDataSource(app, uri)
        mapOf(METADATA_KEY_DURATION to "5000", METADATA_KEY_VIDEO_WIDTH to "1280", METADATA_KEY_VIDEO_HEIGHT to "720")
            .forEach { (key, value) -> ShadowMediaMetadataRetriever.addMetadata(source, key, value) }
        // Registers a 1280×720 frame at 1,000,000 µs, the time unit that MediaMetadataRetriever
        // uses for frames.
        ShadowMediaMetadataRetriever.addFrame(source, 1_000_000, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888))
        session.sendVideo(uri, session.chatEpoch)
        // Waits for the upload to finish: media is set and sending is cleared.
        val sent = awaitState { s -> s.messages.any { it.mine && it.video?.media != null && !it.sending } }.messages.last().video!!
        // The 1280-wide frame becomes a 480-wide poster.
        assertEquals(480, sent.poster!!.width)
        awaitState { payloads.isNotEmpty() }
        val payload = VideoMessagePayload.parse(payloads.single())!!
        // Keys come from the payload itself. Duration, width, height and size must match the
        // registered metadata and the 200,000-byte file.
        assertEquals(VideoMessagePayload(payload.key, payload.posterKey, 5000, 1280, 720, video.size.toLong()), sent.media)
        assertEquals(sent.media, payload)
        // The server must hold the exact uploaded bytes under the key, and a JPEG poster under
        // posterKey.
        assertArrayEquals(video, server.media().getValue(payload.key).bytes)
        assertEquals("image/jpeg", server.media().getValue(payload.posterKey!!).mime)

        // The peer sends the same payload back, so the app receives a video whose media is already
        // on the server.
        runBlocking { other.localParticipant.sendText(payload.toJson(), StreamTextOptions("lk.chat.video")) }
        // Waits until the app has a poster for the incoming video.
        val incoming = awaitState { s -> s.messages.any { !it.mine && it.video?.poster != null } }.messages.last()
        assertEquals(other.localParticipant.name, incoming.sender)
        val gallery = gallery()
        // The save is started by an intent that carries the message id in the "save_chat_video"
        // extra.
        deliver(Intent(app, MainActivity::class.java).putExtra("save_chat_video", incoming.id))
        awaitState { ShadowToast.getTextOfLatestToast() == "已保存到相册" }
        // The gallery file must equal the uploaded bytes and sit under Movies in the video table.
        assertArrayEquals(video, gallery.saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/随行会议").readBytes())

        val count = state.messages.size
        // Uses the same bytes under a new file URI with no registered metadata, so reading the
        // video fails.
        session.sendVideo(file("broken.mp4", video), session.chatEpoch)
        awaitState { ShadowToast.getTextOfLatestToast() == "无法读取视频，请换一个文件" }
        // The failed video leaves no message behind.
        awaitState { it.messages.size == count }
    }
}
