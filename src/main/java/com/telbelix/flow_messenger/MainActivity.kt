/*
 * Connects the Flutter side to native Android call handling through three method channels, all
 * registered when the engine is configured. The logger channel writes Dart log lines to logcat.
 * The call_service channel starts or stops CallKeepAliveService and can turn off lock-screen
 * display. The native_call_sync channel saves or clears auth in NativeCallAuthStore, returns any
 * accepted-call snapshot and starts or stops incoming-call vibration. On creation and on each new
 * intent, the activity asks NativeCallAuthStore whether a call was accepted; if so, it shows
 * itself over the lock screen, turns the screen on and asks to dismiss the keyguard, until
 * disableLockScreenOverlay clears the first two.
 */
package com.telbelix.flow_messenger

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.core.content.ContextCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

class MainActivity : FlutterActivity() {
    companion object {
        /**
         * One tag for every log line here, matching MainApplication's TAG, so native and Dart call
         * logs can be filtered together.
         */
        private const val LOG_TAG = "flow_call"
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // This channel answers only "log"; any other method name gets notImplemented.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "call_flow/logger").setMethodCallHandler { call, result ->
            if (call.method != "log") {
                result.notImplemented()
                return@setMethodCallHandler
            }

            // A missing level falls back to info. A missing message becomes empty, which
            // logWithTag drops without logging, yet Dart still gets success.
            val level = call.argument<String>("level") ?: "I"
            val message = call.argument<String>("message") ?: ""
            logWithTag(level, message)
            result.success(null)
        }

        // Starts or stops the keep-alive service that runs while a call is active, and turns off
        // the lock-screen overlay.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "call_flow/call_service").setMethodCallHandler { call, result ->
            when (call.method) {
                "disableLockScreenOverlay" -> {
                    disableLockScreenOverlay()
                    result.success(null)
                }
                "start" -> {
                    // Either argument may be null; it is passed on as a null extra and logged as
                    // "-".
                    val remoteNickname = call.argument<String>("remoteNickname")
                    val callId = call.argument<String>("callId")
                    // A failed service start is returned to Dart as CALL_KEEPALIVE_START_FAILED
                    // with the exception message instead of escaping the handler.
                    try {
                        startCallKeepAliveService(remoteNickname, callId)
                        result.success(null)
                    } catch (e: Exception) {
                        result.error("CALL_KEEPALIVE_START_FAILED", e.message, null)
                    }
                }
                "stop" -> {
                    stopCallKeepAliveService()
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }

        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "call_flow/native_call_sync").setMethodCallHandler { call, result ->
            when (call.method) {
                "saveAuth" -> {
                    val baseUrl = call.argument<String>("baseUrl")
                    val accessToken = call.argument<String>("accessToken")
                    val refreshToken = call.argument<String>("refreshToken")
                    val deviceId = call.argument<String>("deviceId")
                    // Read as Any, so a numeric or string userId from Dart is stored as a string;
                    // a missing one stays null.
                    val userId = call.argument<Any>("userId")?.toString()
                    NativeCallAuthStore.save(
                        context = applicationContext,
                        baseUrl = baseUrl,
                        accessToken = accessToken,
                        refreshToken = refreshToken,
                        deviceId = deviceId,
                        userId = userId,
                    )
                    // Logs only whether each value is present, never the tokens themselves.
                    Log.i(
                        LOG_TAG,
                        "[NATIVECALL] saveAuth hasBaseUrl=${!baseUrl.isNullOrBlank()} hasAccessToken=${!accessToken.isNullOrBlank()} hasRefreshToken=${!refreshToken.isNullOrBlank()} hasDeviceId=${!deviceId.isNullOrBlank()} hasUserId=${!userId.isNullOrBlank()}",
                    )
                    result.success(null)
                }
                "clearAuth" -> {
                    NativeCallAuthStore.clear(applicationContext)
                    Log.i(LOG_TAG, "[NATIVECALL] clearAuth")
                    result.success(null)
                }
                "consumeAcceptedCall" -> {
                    // A null snapshot reaches Dart as null; otherwise Dart gets a map keyed
                    // callId, roomId and callerNickname.
                    val snapshot = NativeCallAuthStore.consumeAcceptedCall(applicationContext)
                    if (snapshot == null) {
                        Log.i(LOG_TAG, "[ACCEPT][ANDROID_NATIVE] consumeAcceptedCall empty")
                        result.success(null)
                    } else {
                        val payload = mapOf(
                            "callId" to snapshot.callId,
                            "roomId" to snapshot.roomId,
                            "callerNickname" to snapshot.callerNickname,
                        )
                        Log.i(LOG_TAG, "[ACCEPT][ANDROID_NATIVE] consumeAcceptedCall payload=$payload")
                        result.success(payload)
                    }
                }
                "clearAcceptedCall" -> {
                    NativeCallAuthStore.clearAcceptedCall(applicationContext)
                    Log.i(LOG_TAG, "[ACCEPT][ANDROID_NATIVE] clearAcceptedCall")
                    result.success(null)
                }
                "startIncomingVibration" -> {
                    val callId = call.argument<String>("callId")
                    // With a missing or blank callId no vibration starts, but the call still
                    // reports success.
                    if (!callId.isNullOrBlank()) {
                        IncomingCallVibrationManager.start(applicationContext, callId, source = "methodChannel")
                    }
                    result.success(null)
                }
                "stopIncomingVibration" -> {
                    val callId = call.argument<String>("callId")
                    IncomingCallVibrationManager.stop(applicationContext, source = "methodChannel", reason = "stopIncomingVibration", callId = callId)
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * On a cold start from an accepted call, the activity appears above the lock screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableShowOverLockScreenIfCallAccepted()
    }

    /**
     * A running activity brought forward by a new intent does not pass through onCreate again, so
     * the accepted-call check is repeated here.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        enableShowOverLockScreenIfCallAccepted()
    }

    private fun disableLockScreenOverlay() {
        Log.i(LOG_TAG, "[LOCKSCREEN] show-when-locked OFF")
        // API 27+ uses the activity methods. The return skips the deprecated window flags used on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
            return
        }

        @Suppress("DEPRECATION")
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
    }

    /**
     * Returns early when no accepted call is stored, so normal launches never show over the lock
     * screen.
     */
    private fun enableShowOverLockScreenIfCallAccepted() {
        val hasAccepted = NativeCallAuthStore.hasAcceptedCall(applicationContext)
        if (!hasAccepted) {
            return
        }

        Log.i(LOG_TAG, "[LOCKSCREEN] accepted call detected → show-when-locked ON")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        // requestDismissKeyguard exists from API 26. The null callback means the result is not
        // observed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val keyguardManager = getSystemService(KEYGUARD_SERVICE) as? KeyguardManager
            keyguardManager?.requestDismissKeyguard(this, null)
        }
    }

    private fun logWithTag(level: String, message: String) {
        if (message.isEmpty()) {
            return
        }

        // Splits long messages so each logcat entry stays short. Example: 8000 characters give
        // chunks [0,3500), [3500,7000) and [7000,8000).
        val chunkSize = 3500
        var offset = 0
        // Capacity is the ceiling of length / chunkSize; for 8000 that is 2 + 1 = 3.
        val chunks = ArrayList<String>((message.length / chunkSize) + if (message.length % chunkSize == 0) 0 else 1)
        while (offset < message.length) {
            val end = minOf(offset + chunkSize, message.length)
            chunks.add(message.subSequence(offset, end).toString())
            offset = end
        }

        // The level match ignores case, so "e" and "E" both log as error; any other level, such as
        // "V", logs as info.
        chunks.forEach { chunk ->
            when (level.uppercase(Locale.ROOT)) {
                "E" -> Log.e(LOG_TAG, chunk)
                "W" -> Log.w(LOG_TAG, chunk)
                "D" -> Log.d(LOG_TAG, chunk)
                else -> Log.i(LOG_TAG, chunk)
            }
        }
    }

    /**
     * The extras carry the nickname and call id to the service; either may be null.
     */
    private fun startCallKeepAliveService(remoteNickname: String?, callId: String?) {
        val intent = Intent(this, CallKeepAliveService::class.java).apply {
            putExtra(CallKeepAliveService.EXTRA_REMOTE_NICKNAME, remoteNickname)
            putExtra(CallKeepAliveService.EXTRA_CALL_ID, callId)
        }

        Log.i(LOG_TAG, "[CALLKEEPALIVE] startService callId=${callId ?: "-"} remote=${remoteNickname ?: "-"}")
        // From API 26, startForegroundService is required to start a service from the app. The
        // service must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, intent)
        } else {
            startService(intent)
        }
    }

    /**
     * An explicit intent with no extras is enough to stop the service.
     */
    private fun stopCallKeepAliveService() {
        Log.i(LOG_TAG, "[CALLKEEPALIVE] stopService")
        stopService(Intent(this, CallKeepAliveService::class.java))
    }
}
