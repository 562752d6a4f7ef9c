/*
 * Suspends until the meeting's refreshRequested channel delivers an element, then returns true.
 */
package com.belvetro.dev

internal class CallSessionScheduleRenewal(private val active: ArtcMeeting) {
  suspend operator fun invoke(): Boolean {
    active.refreshRequested.receive()
    return true
  }
}
