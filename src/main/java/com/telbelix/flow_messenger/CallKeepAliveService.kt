/*
 * Runs a started foreground service that keeps the CPU awake and shows a silent ongoing call
 * notification while a call is in progress. Each start request first makes sure the notification
 * channel exists. It then takes a partial wake lock unless one is already held, builds the title
 * from the optional nickname extra and promotes the service to the foreground. The wake lock is
 * the only state kept between requests; onDestroy releases it, and otherwise it lapses after its
 * timeout. Nothing here stops the service itself.
 */
package com.telbelix.flow_messenger

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat

class CallKeepAliveService : Service() {
    /**
     * Binding is refused; the service is driven only through onStartCommand.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Kept across start requests so a repeated onStartCommand reuses the held lock instead of
     * creating another; cleared in onDestroy.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()
        acquireWakeLock()
        // A missing extra and a nickname of only whitespace both become an empty string, which
        // selects the generic title below.
        val remoteNickname = intent?.getStringExtra(EXTRA_REMOTE_NICKNAME)?.trim().orEmpty()
        val contentTitle = if (remoteNickname.isNotEmpty()) {
            "${remoteNickname} 님과 통화 중"
        } else {
            "통화 진행 중"
        }
        val contentText = "잠금화면에서도 통화를 유지합니다."
        Log.i(
            LOG_TAG,
            "[CALLKEEPALIVE] onStartCommand callId=${intent?.getStringExtra(EXTRA_CALL_ID) ?: "-"} title=${contentTitle}",
        )
        startForegroundCompat(buildNotification(contentTitle, contentText))
        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // delivers a null intent, which the null-safe reads above turn into the generic title and
        // a "-" call id.
        return START_STICKY
    }

    override fun onDestroy() {
        Log.i(LOG_TAG, "[CALLKEEPALIVE] onDestroy")
        // The lock may already have lapsed through its timeout, so it is released only while still
        // held.
        wakeLock?.let { currentWakeLock ->
            if (currentWakeLock.isHeld) {
                currentWakeLock.release()
            }
        }
        wakeLock = null
        super.onDestroy()
    }

    private fun acquireWakeLock() {
        val currentWakeLock = wakeLock
        // A lock that is still held is kept as is, while one that has timed out is replaced by a
        // new lock with a fresh timeout.
        if (currentWakeLock != null && currentWakeLock.isHeld) return
        wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            WAKE_LOCK_TAG,
        ).apply {
            // Not reference counted, so the single release in onDestroy frees the lock.
            setReferenceCounted(false)
            // Bounded by the timeout, so the lock ends on its own if onDestroy never runs.
            acquire(WAKE_LOCK_TIMEOUT_MS)
        }
    }

    private fun buildNotification(title: String, body: String): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Null when the package has no launcher activity, and the notification then has no tap
        // action.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply {
            // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the launch activity
            // instead of stacking a new one.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val contentIntent = launchIntent?.let {
            PendingIntent.getActivity(this, 0, it, flags)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(contentIntent)
            .build()
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android 8.0; older versions ignore the channel id given to the
        // builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Call keep-alive",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "Keeps Flow calls alive across reconnects and lock-screen transitions"
            // On a secure lock screen, only the notification's existence is shown and its title
            // and text are hidden.
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            setSound(null, null)
        }
        // Creating a channel whose id already exists keeps the user's settings for it, so this can
        // run on every start.
        manager.createNotificationChannel(channel)
    }

    private fun startForegroundCompat(notification: Notification) {
        // From Android 10, the start goes through PhoneCallForeground, with a separate entry point
        // for Android 14 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                PhoneCallForeground.startApi34(this, notification)
            } else {
                PhoneCallForeground.startApi29(this, notification)
            }
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * The channel id, the extra keys and the notification id are public, so other code can use the
     * same values this service reads.
     */
    companion object {
        const val CHANNEL_ID = "flow_call_keepalive"
        const val EXTRA_CALL_ID = "callId"
        const val EXTRA_REMOTE_NICKNAME = "remoteNickname"
        private const val LOG_TAG = "flow_call"
        const val NOTIFICATION_ID = 4102
        private const val WAKE_LOCK_TAG = "flow_messenger:call_keepalive"
        /** 8 hours. */
        private const val WAKE_LOCK_TIMEOUT_MS = 8 * 60 * 60 * 1000L
    }
}
