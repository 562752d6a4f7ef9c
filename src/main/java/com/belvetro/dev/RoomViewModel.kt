/*
 * Exposes the application-wide call session's state and passes each user action straight to the
 * session, adding no logic of its own.
 */
package com.belvetro.dev

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import kotlinx.coroutines.flow.StateFlow

class RoomViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The session belongs to the application object, so it outlives this view model; the cast
     * requires the app class to be ScreenShareApplication.
     */
    val session = getApplication<ScreenShareApplication>().callSession
    val state: StateFlow<RoomUiState> = session.state

    fun setServiceUrl(value: String) { session.setServiceUrl(value) }
    fun setRoomCode(value: String) { session.setRoomCode(value) }
    fun createRoom() = session.createRoom()
    fun joinRoom() = session.joinRoom()
    fun microphoneDenied() = session.microphoneDenied()
}
