/*
 * Serves as the cleanup result of a Compose DisposableEffect, so the system bars are shown again
 * when the effect leaves composition.
 */
package com.belvetro.dev

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class SystemBarsRestorer(
    private val controller: WindowInsetsControllerCompat
) : DisposableEffectResult {
    override fun dispose() {
        // systemBars() covers the status and navigation bars together.
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}
