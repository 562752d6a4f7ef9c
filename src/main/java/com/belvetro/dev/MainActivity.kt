/*
 * Hosts the Compose meeting screen and routes chat-media requests that arrive as intent extras
 * into the call session held by the application. handleChatIntent runs on creation and on every
 * new intent. It turns one-shot extras into picker launches, a deferred clipboard paste, or
 * observable ids that the composition reacts to by showing an image dialog or video player, or by
 * starting a save. Picker results are sent with the chat epoch captured when the picker opened,
 * and those epochs are written to the saved-instance bundle. The flows for entering a room,
 * unmuting, screen capture and legacy storage each keep their pending value in composition state
 * and finish inside the matching launcher callback.
 */
package com.belvetro.dev

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.setContent
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

class MainActivity : ComponentActivity() {

    /**
     * Set when a paste request arrives, so that the clipboard is read only while the window has
     * focus; Android 10 and later deny clipboard reads to apps without input focus.
     */
    private var pasteImagePending = false

    // Chat epoch captured when a picker opens; the picked media is sent with it.
    private var pickerGeneration = 0
    /**
     * The same rule applies to the video picker, with a separate field so that image and video
     * pickers opened at different epochs don't overwrite each other's value.
     */
    private var videoPickerGeneration = 0

    /**
     * These are Compose-observed state, so setting them from an intent recomposes setContent and
     * opens the dialog or player or starts a save effect; only viewingVideo is written to the
     * saved bundle.
     */
    private var viewingImage by mutableStateOf<String?>(null)
    private var saveImageId by mutableStateOf<String?>(null)
    private var viewingVideo by mutableStateOf<String?>(null)
    private var saveVideoId by mutableStateOf<String?>(null)

    /**
     * The pending flag is cleared first so a later focus gain doesn't paste a second time, and
     * nothing happens unless the session reports the connection as "connected".
     */
    private fun pasteClipboardImage() {
        pasteImagePending = false
        if (session().state.value.connection != "connected") return
        try {
            val clipboard =
                getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = clipboard.primaryClip
            // If the clip description declares any image MIME type, the first item URI is taken.
            // Otherwise each item URI is checked through the content resolver, so a clip mixing a
            // text item with an image URI still yields the image.
            val clipDeclaresImage = clip?.description?.hasMimeType("image/*") == true
            val uri = clip
                ?.let { clip ->
                    (0 until clip.itemCount)
                        .mapNotNull { clip.getItemAt(it).uri }
                }
                ?.firstOrNull { candidate ->
                    clipDeclaresImage || contentResolver.getType(candidate)?.startsWith("image/") == true
                }
            if (uri != null) {
                // Sent with the epoch current at paste time, whereas picker results carry the
                // epoch from when the picker opened.
                session().sendImage(uri, session().chatEpoch)
            } else {
                session().showToast("剪贴板没有图片")
            }
        } catch (_: Exception) {
            // Any exception while reading the clip or resolving types ends in this fallback toast
            // instead of propagating.
            session().showToast("无法读取剪贴板图片，请从相册选择")
        }
    }

    /**
     * Both pickers are registered as fields so they exist before the activity starts, as
     * registerForActivityResult requires; a null URI means the user backed out, and nothing is
     * sent.
     */
    private val imagePicker = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        if (uri != null) {
            session().sendImage(uri, pickerGeneration)
        }
    }

    private val videoPicker = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri: Uri? ->
        if (uri != null) {
            session().sendVideo(uri, videoPickerGeneration)
        }
    }

    /**
     * Each extra is removed once handled so that this Intent object, if processed again, doesn't
     * reopen a picker or repeat a save.
     */
    private fun handleChatIntent(intent: Intent) {
        if (intent.getBooleanExtra("pick_chat_image", false)) {
            intent.removeExtra("pick_chat_image")
            // Capturing the epoch before launch ties the result to the chat as it was when the
            // user asked: for example, if the picker opens at epoch 3 and the epoch moves to 4
            // meanwhile, the image is still sent with 3.
            pickerGeneration = session().chatEpoch
            imagePicker.launch(
                PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.ImageOnly,
                ),
            )
        }
        if (intent.getBooleanExtra("pick_chat_video", false)) {
            intent.removeExtra("pick_chat_video")
            videoPickerGeneration = session().chatEpoch
            videoPicker.launch(
                PickVisualMediaRequest(
                    ActivityResultContracts.PickVisualMedia.VideoOnly,
                ),
            )
        }
        if (intent.getBooleanExtra("paste_chat_image", false)) {
            intent.removeExtra("paste_chat_image")
            pasteImagePending = true
            // With focus already held the paste happens now; otherwise onWindowFocusChanged
            // performs it when focus arrives.
            if (window.decorView.hasWindowFocus()) pasteClipboardImage()
        }
        // Assigning these state fields is all that is needed here, because the composition watches
        // them and reacts.
        intent.getStringExtra("view_chat_image")?.let { id ->
            viewingImage = id
            intent.removeExtra("view_chat_image")
        }
        intent.getStringExtra("save_chat_image")?.let { id ->
            saveImageId = id
            intent.removeExtra("save_chat_image")
        }
        intent.getStringExtra("view_chat_video")?.let { id ->
            viewingVideo = id
            intent.removeExtra("view_chat_video")
        }
        intent.getStringExtra("save_chat_video")?.let { id ->
            saveVideoId = id
            intent.removeExtra("save_chat_video")
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Completes a paste deferred by handleChatIntent.
        if (hasFocus && pasteImagePending) pasteClipboardImage()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleChatIntent(intent)
    }

    /**
     * The picker epochs are stored so that a result delivered to a recreated activity is still
     * sent with the epoch from when its picker opened.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("chat_picker_generation", pickerGeneration)
        outState.putInt("video_picker_generation", videoPickerGeneration)
        outState.putString("viewing_chat_video", viewingVideo)
        super.onSaveInstanceState(outState)
    }

    /**
     * Every action goes through the application-wide session, so call state outlives this
     * activity.
     */
    private fun session() = (application as ScreenShareApplication).callSession

    override fun onResume() {
        super.onResume()
        session().setAppForeground(true)
        // Also cancels the connection-lost notification whenever the activity comes back to
        // the foreground.
        getSystemService(NotificationManager::class.java).cancel(CallService.DISCONNECTED_ID)
    }

    override fun onPause() {
        session().setAppForeground(false)
        super.onPause()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no bundle, both epochs start at the session's current epoch; a bundle lacking the
        // key yields getInt's default of 0.
        pickerGeneration = savedInstanceState?.getInt("chat_picker_generation")
            ?: session().chatEpoch
        videoPickerGeneration = savedInstanceState?.getInt("video_picker_generation")
            ?: session().chatEpoch
        viewingVideo = savedInstanceState?.getString("viewing_chat_video")
        // Runs before setContent so the state fields already hold any requested ids on the first
        // composition.
        handleChatIntent(intent)
        setContent {
            val state by session().state.collectAsStateWithLifecycle()

            // Image or video waiting to be saved while the legacy storage permission prompt is open.
            val pendingImage = remember { mutableStateOf<Bitmap?>(null) }
            // The video id survives recreation through rememberSaveable, while the bitmap, held
            // with remember, lives only as long as this composition.
            val pendingVideo = rememberSaveable { mutableStateOf<String?>(null) }
            // One launcher serves both media types. The callback settles and clears whichever
            // values are pending, so if both are set, a single grant or denial resolves both.
            val writePermission = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { granted ->
                val bitmap = pendingImage.value
                pendingImage.value = null
                if (bitmap != null) {
                    if (granted) {
                        session().saveImage(bitmap)
                    } else {
                        session().showToast("需要存储权限才能保存图片")
                    }
                }
                val savedVideo = pendingVideo.value
                pendingVideo.value = null
                if (savedVideo != null) {
                    if (granted) session().saveVideo(savedVideo)
                    else Toast.makeText(this, "需要存储权限才能保存视频", Toast.LENGTH_SHORT).show()
                }
            }

            // Keyed only on saveVideoId, and the id is cleared immediately, so a request whose
            // message has no video media at that moment is dropped rather than retried.
            LaunchedEffect(saveVideoId) {
                saveVideoId?.let { video ->
                    saveVideoId = null
                    if (state.messages.any { it.id == video && it.video?.media != null })
                        saveVideo(writePermission, pendingVideo, video)
                }
            }

            // Also keyed on the message list, so a save requested before its image message arrives
            // runs once that message appears; the id is cleared only after a save has started.
            LaunchedEffect(saveImageId, state.messages) {
                state.messages.firstOrNull { it.id == saveImageId }?.image?.let { image ->
                    saveImage(writePermission, pendingImage, image.bitmap)
                    saveImageId = null
                }
            }

            // The dialog exists only while viewingImage matches a message carrying an image, so it
            // closes on its own if that message leaves the list.
            state.messages.firstOrNull { it.id == viewingImage }?.image?.let { chatImage ->
                Dialog(onDismissRequest = { viewingImage = null },
                    properties = DialogProperties(
                        usePlatformDefaultWidth = false,
                        decorFitsSystemWindows = false,
                    )) {
                    Box(Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart) {
                        ScreenShareViewer(modifier = Modifier.fillMaxSize(), bitmap = chatImage.bitmap)
                        Row(modifier = Modifier.align(Alignment.TopEnd),
                            verticalAlignment = Alignment.Top) {
                            TextButton(onClick = {
                                saveImage(writePermission, pendingImage, chatImage.bitmap)
                            }) { Text("保存", color = Color.White) }
                            TextButton(onClick = { viewingImage = null }) {
                                Text("关闭", color = Color.White)
                            }
                        }
                    }
                }
            }

            // Entry permissions (microphone, notifications) are requested together
            // before creating or joining a room.
            val entryCreateRoom = rememberSaveable { mutableStateOf(false) }
            // The pending flag blocks repeated run presses and is shown by MeetingApp. It and the
            // create-or-join choice are saveable, so the permission callback still knows what to
            // enter after recreation.
            val entryPermissionPending = rememberSaveable { mutableStateOf(false) }
            val entryPermissions = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions()
            ) {
                // The room is entered even without the microphone; the session is told it was denied.
                if (ContextCompat.checkSelfPermission(
                        this, Manifest.permission.RECORD_AUDIO
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    session().microphoneDenied()
                }
                // enter clears the pending flag and then creates or joins, according to
                // entryCreateRoom.
                enter(entryPermissionPending, entryCreateRoom)
            }

            // Chat epoch recorded when the microphone prompt was launched; it stays at -1 until
            // the first prompt.
            val micEpoch = rememberSaveable { mutableIntStateOf(-1) }
            val micSettingsDialog = rememberSaveable { mutableStateOf(false) }
            val microphonePermission = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { granted ->
                // Ignore results from an older chat epoch or after leaving the meeting.
                if (micEpoch.intValue == session().chatEpoch && state.inMeeting) {
                    if (granted) {
                        session().enableMicrophoneAfterPermission(micEpoch.intValue)
                    } else {
                        session().microphoneDenied()
                        // Without a rationale the system will not ask again, so offer Settings.
                        micSettingsDialog.value =
                            !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
                    }
                }
            }
            // Returning from app settings: re-check the permission.
            val microphoneSettings = rememberLauncherForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) {
                // The Settings path passes the epoch recorded at the earlier prompt, so the
                // session receives the same epoch value as the direct grant path.
                if (ContextCompat.checkSelfPermission(
                        this@MainActivity, Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    session().enableMicrophoneAfterPermission(micEpoch.intValue)
                }
            }

            // Offers the app's details settings page; returning from it runs the permission
            // re-check in microphoneSettings.
            if (micSettingsDialog.value) {
                AlertDialog(
                    onDismissRequest = { micSettingsDialog.value = false },
                    confirmButton = {
                        TextButton(onClick = {
                            micSettingsDialog.value = false
                            microphoneSettings.launch(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + packageName)
                                )
                            )
                        }) { Text("打开设置") }
                    },
                    dismissButton = {
                        TextButton(onClick = { micSettingsDialog.value = false })
                        { Text("取消") }
                    },
                    text = { Text("麦克风权限已被拒绝。请在系统设置中重新开启麦克风权限。") },
                )
            }
            // Sharing starts only on RESULT_OK with non-null data; any other result code reports a
            // denial, and RESULT_OK without data does nothing.
            val screenCapture = rememberLauncherForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result ->
                if (result.resultCode == Activity.RESULT_OK) {
                    result.data?.let(session()::startSharing)
                }
                else session().screenCaptureDenied()
            }
            // Whether the first-use permission explanation is showing.
            val explanationShowing = rememberSaveable { mutableStateOf(false) }

            // Continuing stores permissions_explained before requesting permissions, so the
            // explanation is shown only once. Cancelling leaves the flag unset, so the next press
            // shows it again.
            if (explanationShowing.value) {
                FirstPermissionExplanation(
                    onContinue = {
                        this@MainActivity.callPreferences().edit()
                            .putBoolean("permissions_explained", true)
                            .apply()
                        explanationShowing.value = false
                        requestEntryPermissions(entryPermissions, entryPermissionPending, entryCreateRoom)
                    },
                    onDismiss = { explanationShowing.value = false },
                )
            }

            // MeetingApp raises these callbacks, and this activity supplies the Android permission
            // and system-service steps behind them.
            MeetingApp(
                core = session(),
                state = state,
                runPermissionPending = entryPermissionPending.value,
                onRun = { create ->
                    // Ignore repeated presses while a permission request is outstanding.
                    if (!entryPermissionPending.value) {
                        // The create-or-join choice is stored before the explanation, so a later
                        // Continue still enters the right kind of room.
                        entryCreateRoom.value = create
                        if (!this@MainActivity.callPreferences().getBoolean("permissions_explained", false)) {
                            explanationShowing.value = true
                        } else {
                            requestEntryPermissions(entryPermissions, entryPermissionPending, entryCreateRoom)
                        }
                    }
                },
                onToggleMute = {
                    // Unmuting without the microphone permission asks for it first.
                    if (state.muted && !state.micQueued &&
                        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        // Reached only when the user is muted, micQueued is false and RECORD_AUDIO
                        // is missing. The epoch is recorded so that a result arriving after the
                        // epoch changes, or after leaving the meeting, is ignored.
                        micEpoch.intValue = session().chatEpoch
                        microphonePermission.launch(Manifest.permission.RECORD_AUDIO)
                    } else {
                        session().toggleMicrophone()
                    }
                },
                onToggleSharing = {
                    if (state.sharing) {
                        session().stopSharing()
                    } else {
                        val projectionManager =
                            getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                        // The system shows its own capture consent screen, and the outcome comes
                        // back to screenCapture.
                        screenCapture.launch(projectionManager.createScreenCaptureIntent())
                    }
                },
            )

            // The player appears only while the id matches a message whose video media is present;
            // onDismiss clears the id, which also keeps it out of the next saved bundle.
            viewingVideo?.let { videoId ->
                if (state.messages.any { it.id == videoId && it.video?.media != null }) ChatVideoPlayer(
                    id = videoId,
                    session = session(),
                    onSave = { saveVideo(writePermission, pendingVideo, videoId) },
                    onClose = { viewingVideo = null },
                )
            }
        }
    }

    /**
     * Below API 29 without WRITE_EXTERNAL_STORAGE, the bitmap is parked in pendingImage and the
     * writePermission callback saves it on grant; otherwise it is saved at once. The launcher and
     * holder are passed in because they are created inside setContent.
     */
    private fun saveImage(
        writePermission: ManagedActivityResultLauncher<String, Boolean>,
        pendingImage: MutableState<Bitmap?>,
        bitmap: Bitmap,
    ) {
        // Below Android 10 saving needs WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(
                this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingImage.value = bitmap
            writePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            session().saveImage(bitmap)
        }
    }

    /**
     * Follows the same rule as saveImage, but parks the video id instead of a bitmap.
     */
    private fun saveVideo(
        writePermission: ManagedActivityResultLauncher<String, Boolean>,
        pendingVideo: MutableState<String?>,
        videoId: String,
    ) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(
                this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            pendingVideo.value = videoId
            writePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            session().saveVideo(videoId)
        }
    }

    /**
     * Clears the pending flag on both routes: the direct entry from requestEntryPermissions and
     * the entry after the permission callback.
     */
    private fun enter(
        entryPermissionPending: MutableState<Boolean>,
        entryCreateRoom: MutableState<Boolean>,
    ) {
        entryPermissionPending.value = false
        if (entryCreateRoom.value) session().createRoom() else session().joinRoom()
    }

    private fun requestEntryPermissions(
        entryPermissions: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        entryPermissionPending: MutableState<Boolean>,
        entryCreateRoom: MutableState<Boolean>,
    ) {
        // Collects only permissions not yet granted. POST_NOTIFICATIONS is a runtime permission
        // from Android 13 (TIRAMISU), so below that version only the microphone can be missing.
        val missing = buildList {
            if (ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(
                    this@MainActivity, Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        // With nothing missing, no prompt is shown: for example, on Android 12 with the microphone
        // granted, the list is empty and the room is created or joined at once.
        if (missing.isEmpty()) {
            enter(entryPermissionPending, entryCreateRoom)
            return
        }
        // Pending is set before launching so presses during the prompt are ignored; the callback's
        // call to enter clears it again.
        entryPermissionPending.value = true
        entryPermissions.launch(missing.toTypedArray())
    }

}
