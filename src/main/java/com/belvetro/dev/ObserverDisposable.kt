/*
 * Lets a Compose DisposableEffect unregister its lifecycle observer when the effect is disposed,
 * so the observer does not outlive composition.
 */
package com.belvetro.dev

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class ObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = lifecycle.removeObserver(observer)
}
