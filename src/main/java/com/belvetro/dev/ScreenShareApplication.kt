/*
 * Lazily creates one DiagnosticLog and one CallSession per application, each on first access.
 */
package com.belvetro.dev

import android.app.Application

class ScreenShareApplication : Application() {
    val diagnostics: DiagnosticLog by lazy { DiagnosticLog(this) }

    val callSession: CallSession by lazy { CallSession(this) }
}
