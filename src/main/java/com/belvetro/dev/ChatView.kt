/*
 * ChatView builds a chat screen: a scrolling column of message rows above an input bar with media
 * buttons, a text field and a send button. Message lists arrive through render, which compares
 * them by index with the previous list and rebuilds only the rows that changed. Typing is copied
 * into the session draft and enables or disables the send button. Sending text, retries and toasts
 * go to CallSession, while picking, pasting, viewing and saving media start MainActivity with an
 * extra that names the action. Media and send actions do nothing unless the session's connection
 * state is "connected".
 */
package com.belvetro.dev

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

@SuppressLint("ViewConstructor")
class ChatView(context: Context, private val session: CallSession, private val dark: Boolean = false, onBack: (() -> Unit)? = null) : LinearLayout(context) {
  private val ink = if (dark) Color.WHITE else Color.BLACK
  private val secondary = if (dark) 0xFFA5ADBD.toInt() else Color.DKGRAY
  /**
   * Holds the last list passed to render; it is null until the first call, and each row in rows
   * matches the message at the same index in this list.
   */
  private var rendered: List<ChatMessage>? = null
  private val rows = LinearLayout(context).apply { orientation = VERTICAL }
  private val scroll = ScrollView(context).apply { addView(rows) }
  val input = object : EditText(context) {
    // With a back handler set, the back key leaves the chat instead of only hiding the keyboard
    override fun onKeyPreIme(keyCode: Int, event: android.view.KeyEvent): Boolean {
      if (onBack != null && keyCode == android.view.KeyEvent.KEYCODE_BACK) {
        // Both the down and the up back events are consumed, but onBack runs only on the up event,
        // so it fires once per press.
        if (event.action == android.view.KeyEvent.ACTION_UP) onBack()
        return true
      }
      return super.onKeyPreIme(keyCode, event)
    }
  }.apply { hint = "输入消息"; textSize = 14f; setTextColor(ink); setHintTextColor(secondary); isSingleLine = true; imeOptions = EditorInfo.IME_ACTION_SEND }

  init {
    orientation = VERTICAL; setPadding(dp(8), dp(4), dp(8), dp(4)); setBackgroundColor(if (dark) 0xFF1A1D23.toInt() else Color.WHITE)
    // Height 0 with weight 1 lets the message list take all the height the input bar leaves free.
    addView(scroll, LayoutParams(MATCH_PARENT, 0, 1f))
    val bar = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    bar.addView(ImageButton(context).apply { setImageResource(android.R.drawable.ic_menu_gallery); contentDescription = "发送图片"; setOnClickListener { if (session.state.value.connection == "connected") context.startActivity(chatIntent().putExtra("pick_chat_image", true)) } }, LayoutParams(dp(48), dp(48)))
    bar.addView(ImageButton(context).apply { setImageResource(R.drawable.ic_video); contentDescription = "发送视频"; setOnClickListener { if (session.state.value.connection == "connected") context.startActivity(chatIntent().putExtra("pick_chat_video", true)) } }, LayoutParams(dp(48), dp(48)))
    bar.addView(ImageButton(context).apply { setImageResource(android.R.drawable.ic_menu_edit); contentDescription = "粘贴图片"; setOnClickListener { if (session.state.value.connection == "connected") context.startActivity(chatIntent().putExtra("paste_chat_image", true)) } }, LayoutParams(dp(48), dp(48)))
    bar.addView(input, LayoutParams(0, dp(48), 1f))
    val send = ImageButton(context).apply { setImageResource(R.drawable.ic_send); contentDescription = "发送"; background = GradientDrawable().apply { setColor(0xFF2F6BFF.toInt()); cornerRadius = dp(24).toFloat() }; setPadding(dp(12), dp(12), dp(12), dp(12)); setOnClickListener { send(this@ChatView) } }
    bar.addView(send, LayoutParams(dp(48), dp(48)))
    input.setOnEditorActionListener { _, action, _ -> if (action == EditorInfo.IME_ACTION_SEND) { send(this@ChatView); true } else false }
    addView(bar, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    // The saved draft is restored before the watcher is attached, so restoring it neither writes
    // back through setDraft nor updates the button; the updateSend call below sets the button
    // state once instead.
    input.setText(session.state.value.draft)
    input.setSelection(input.length())
    input.addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
      override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
      override fun afterTextChanged(editable: Editable?) { session.setDraft(editable.toString()); updateSend(send, this@ChatView) }
    })
    updateSend(send, this)
    input.setOnClickListener {
      // Showing the keyboard is posted, so it runs on a later turn of the UI loop, after the click
      // has been handled.
      input.post {
        val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
      }
    }
  }

  fun render(messages: List<ChatMessage>) {
    // The lists are compared with equals, so a new list with equal contents rebuilds nothing.
    if (rendered == messages) return
    val old = rendered.orEmpty()
    rendered = messages
    val formatter = SimpleDateFormat("HH:mm", Locale.getDefault())
    // Only rows whose message changed are rebuilt
    messages.forEachIndexed { index, message ->
      if (old.getOrNull(index) == message) return@forEachIndexed
      if (index < rows.childCount) rows.removeViewAt(index)
      rows.addView(messageRow(message, formatter), index, LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }
    if (rows.childCount > messages.size) rows.removeViews(messages.size, rows.childCount - messages.size)
    // The list scrolls to the bottom only when the last message id changes, such as when a message
    // is appended, not when the last message's status changes.
    if (messages.lastOrNull()?.id != old.lastOrNull()?.id) scroll.post { scroll.fullScroll(FOCUS_DOWN) }
  }

  private fun messageRow(message: ChatMessage, formatter: SimpleDateFormat): View {
    val row = LinearLayout(context).apply { orientation = VERTICAL; gravity = if (message.mine) Gravity.END else Gravity.START; setPadding(0, dp(4), 0, dp(4)) }
    row.addView(TextView(context).apply { text = "${message.sender} · ${formatter.format(Date(message.time))}"; textSize = 11f; setTextColor(secondary) }, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    val video = message.video
    val image = message.image
    if (video != null) {
      row.addView(videoCard(message, video), LayoutParams(dp(220), dp(124)))
    } else if (image != null) {
      // The longer side becomes 220dp and the other side keeps the ratio: an 800×400 image gets
      // 220dp × 110dp. max(1, …) keeps each side at least one pixel.
      val max = max(image.width, image.height)
      row.addView(ImageView(context).apply {
        setImageBitmap(image.bitmap)
        contentDescription = "图片，点击查看，长按保存"
        scaleType = ImageView.ScaleType.FIT_CENTER
        background = GradientDrawable().apply { setColor(Color.BLACK); cornerRadius = dp(10).toFloat() }
        clipToOutline = true
        setOnClickListener { openChatAction("view_chat_image", message.id) }
        setOnLongClickListener { openChatAction("save_chat_image", message.id); true }
      }, LayoutParams(max(1, dp(220) * image.width / max), max(1, dp(220) * image.height / max)))
    } else row.addView(TextView(context).apply {
      text = message.text; textSize = 15f; setTextColor(ink); maxWidth = dp(240); setPadding(dp(10), dp(6), dp(10), dp(6))
      // The bubble colour depends on both the theme and whether the message is mine, which gives
      // four colours.
      background = GradientDrawable().apply { setColor(if (dark) if (message.mine) 0xFF2449A0.toInt() else 0xFF2A2F39.toInt() else if (message.mine) 0xFFE3DCFF.toInt() else 0xFFF0F1F4.toInt()); cornerRadius = dp(10).toFloat() }
      // A long press copies the message text to the clipboard and confirms with a toast.
      setOnLongClickListener {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("消息", message.text))
        session.showToast("已复制")
        true
      }
    }, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    // The failure label retries the message through the session when tapped, for text, image and
    // video messages alike.
    if (message.failed) row.addView(TextView(context).apply {
      text = if (video != null) "发送失败，点击重试" else "发送失败 · 点击重发"; textSize = 12f
      setTextColor(if (dark) 0xFFFF8589.toInt() else 0xFFB3261E.toInt()); setPadding(0, dp(6), 0, dp(6))
      setOnClickListener { session.retryChat(message.id) }
    }, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    if (message.sending) row.addView(TextView(context).apply {
      // A video with upload progress shows the percentage. A non-video message shows plain sending
      // text, and a video without progress shows the preparing text.
      text = video?.uploadProgress?.let { "发送中… $it%" } ?: if (video == null) "发送中…" else "准备视频…"
      textSize = 11f; setTextColor(secondary)
    }, LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
    return row
  }

  private fun videoCard(message: ChatMessage, video: ChatVideo): FrameLayout = FrameLayout(context).apply {
    background = GradientDrawable().apply { setColor(0xFF23262B.toInt()); cornerRadius = dp(10).toFloat() }
    clipToOutline = true
    video.poster?.let { addView(ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setImageBitmap(it) }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
    addView(TextView(context).apply {
      text = "▶"; textSize = 24f; gravity = Gravity.CENTER; setTextColor(Color.WHITE)
      background = GradientDrawable().apply { setColor(0xAA000000.toInt()); shape = GradientDrawable.OVAL }
    }, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER))
    // Milliseconds are cut to whole seconds and shown as m:ss: 125000 gives 125, which gives
    // "2:05". Locale.ROOT keeps the digit format independent of the device locale.
    val duration = video.durationMs?.let { val total = it / 1000; String.format(Locale.ROOT, "%d:%02d", total / 60, total % 60) }
    duration?.let {
      addView(TextView(context).apply {
        text = it; textSize = 12f; setTextColor(Color.WHITE); setBackgroundColor(0xAA000000.toInt()); setPadding(dp(6), dp(2), dp(6), dp(2))
      }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END or Gravity.BOTTOM))
    }
    contentDescription = if (duration == null) "视频" else "视频，${duration}"
    // With media present, a tap opens the video and a long press offers saving it. Without media,
    // only a failed message gets a tap, which retries it. Otherwise the card has no click
    // handling.
    if (video.media != null) {
      setOnClickListener { openChatAction("view_chat_video", message.id) }
      setOnLongClickListener {
        PopupMenu(context, this).apply {
          menu.add("保存视频")
          setOnMenuItemClickListener { openChatAction("save_chat_video", message.id); true }
        }.show()
        true
      }
    } else if (message.failed) {
      setOnClickListener { session.retryChat(message.id) }
    }
  }

  private fun openChatAction(action: String, id: String) {
    // The action name is the extra key and the message id is its value, so MainActivity can tell
    // which action to take and which message it applies to.
    context.startActivity(chatIntent().putExtra(action, id))
  }

  private fun chatIntent() = Intent(context, MainActivity::class.java)
    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)

  /**
   * Converts dp to pixels and truncates: at density 2.75, 48dp becomes 132 px.
   */
  private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
  private fun send(view: ChatView) {
    // Blank text or a connection that is not "connected" makes send do nothing, and the typed text
    // stays in the field.
    if (view.input.text.isBlank() || view.session.state.value.connection != "connected") return
    view.session.sendChat(view.input.text.toString())
    // Clearing the field fires the text watcher, which empties the saved draft and disables the
    // send button.
    view.input.text.clear()
  }

  private fun updateSend(button: ImageButton, view: ChatView) {
    button.isEnabled = view.input.text.isNotBlank()
    // A disabled send button is drawn at 38% opacity.
    button.alpha = if (button.isEnabled) 1f else .38f
  }
}
