/*
 * Shows an ongoing notification while the screen is shared, and lets a suspending caller wait
 * until the service has actually entered the foreground. start puts a fresh CompletableDeferred
 * into the shared pending field, asks the system to start the service, and waits up to five
 * seconds for it. onStartCommand takes that deferred and clears the field, then either completes
 * it after startForeground or fails it and stops itself. Any failure, timeout or cancellation in
 * start calls stop, which clears pending and stops the service, before the error propagates.
 */
package com.belvetro.dev

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

class ArtcShareService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Taking the deferred and clearing the field together means a later onStartCommand finds null
    // and completes nothing.
    val startedDeferred = pending
    pending = null
    try {
      getSystemService(NotificationManager::class.java).apply {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          createNotificationChannel(NotificationChannel("call", "通话", NotificationManager.IMPORTANCE_LOW))
        }
      }
      val notification = NotificationCompat.Builder(this, "call")
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("${getString(R.string.meeting_brand)} · 正在共享屏幕")
        .setOngoing(true)
        .build()
      // Screen capture needs the media projection foreground service type from Android Q on.
      val serviceType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
      } else {
        // Zero passes no foreground type on versions before Q.
        0
      }
      ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, serviceType)
      startedDeferred?.complete(Unit)
    } catch (error: Exception) {
      // Log only the exception type.
      Log.w(TAG, "screen share foreground service failed: ${error.javaClass.simpleName}")
      startedDeferred?.completeExceptionally(error)
      stopSelf()
    }
    // Not sticky: if the system kills the service it is not restarted on its own.
    return START_NOT_STICKY
  }

  companion object {
    private const val TAG = "TongpingArtc"
    internal const val NOTIFICATION_ID = 1002
    private var pending: CompletableDeferred<Unit>? = null

    suspend fun start(context: Context) {
      val startedDeferred = CompletableDeferred<Unit>()
      pending = startedDeferred
      ContextCompat.startForegroundService(context, Intent(context, ArtcShareService::class.java))
      try {
        // TimeoutCancellationException is a subclass of CancellationException, so it must be
        // caught first to become an IllegalStateException instead of being rethrown as a
        // cancellation.
        withTimeout(5_000) { startedDeferred.await() }
      } catch (error: TimeoutCancellationException) {
        stop(context)
        throw IllegalStateException("屏幕共享服务启动失败", error)
      } catch (error: CancellationException) {
        // Caller cancellation is rethrown unchanged after cleanup.
        stop(context)
        throw error
      } catch (error: Exception) {
        // An error passed to completeExceptionally by onStartCommand ends up here.
        stop(context)
        throw IllegalStateException("屏幕共享服务启动失败", error)
      }
    }

    fun stop(context: Context) {
      pending = null
      context.stopService(Intent(context, ArtcShareService::class.java))
    }
  }
}
