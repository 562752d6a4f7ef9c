/*
 * Starts the app: it starts the token service stand-in on localhost,
 * launches MainActivity under Robolectric (the app's host here), enters that server's address
 * through the app's own service-address field, prints the texts the screen shows and writes a PNG
 * screenshot to target/start/home.png.
 */
package com.belvetro.dev.start

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextReplacement
import com.belvetro.dev.MainActivity
import com.belvetro.dev.stubs.AndroidKeyStoreStub
import com.belvetro.dev.stubs.TokenServiceStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        server.use { server ->
            compose.onNodeWithText("服务地址").performTextReplacement(server.baseUrl)
            compose.waitForIdle()
            println("Token service stand-in: ${server.baseUrl} (rooms 100200300 livekit, 100200400 artc)")
            println("Screen texts:")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/start/home.png").apply { parentFile?.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
        ) + node.children.flatMap(::texts)

    private companion object {
        /** Started before the activity, so the app's HTTP clients trust its localhost certificate. */
        val server = TokenServiceStub(mapOf("100200300" to "livekit", "100200400" to "artc"), "admin-key").start()

        init { AndroidKeyStoreStub.install() }
    }
}
