/*
 * Registers a flutter_callkit_incoming event callback when the application process starts, so call
 * UI actions are handled natively before any activity exists. On both decline and accept, it first
 * stops incoming-call vibration for the call id. A decline hands a copy of the event bundle to
 * NativeCallActionHandler on one background thread. An accept stores the call in
 * NativeCallAuthStore, where MainActivity later detects it through hasAcceptedCall and returns it
 * to Dart through consumeAcceptedCall.
 */
package com.telbelix.flow_messenger

import android.app.Application
import android.os.Bundle
import android.util.Log
import com.hiennv.flutter_callkit_incoming.CallkitEventCallback
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainApplication : Application() {
    companion object {
        private const val TAG = "flow_call"
    }

    // plugin 콜백을 막지 않도록 거절 처리를 순서대로 실행하는 단일 백그라운드 스레드.
    private val nativeCallExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Other event types fall through the when without any action.
     */
    private val callkitEventCallback = object : CallkitEventCallback {
        override fun onCallEvent(event: CallkitEventCallback.CallEvent, callData: Bundle) {
            // A blank id is treated like a missing one, so null goes to the vibration manager and
            // the accept check.
            val callId = callData.getString("EXTRA_CALLKIT_ID")?.takeIf { it.isNotBlank() }
            when (event) {
                CallkitEventCallback.CallEvent.DECLINE -> {
                    IncomingCallVibrationManager.stop(applicationContext, source = "pluginCallback", reason = "decline", callId = callId)
                    // 콜백은 즉시 반환하고, bundle 사본을 백그라운드 스레드로 넘겨 거절을 처리한다.
                    Log.i(TAG, "[DECLINE][ANDROID_NATIVE] source=pluginCallback event=DECLINE callback-fired -> dispatch background")
                    // The copy keeps the background task independent of the plugin's bundle after
                    // the callback returns.
                    val forwardedData = Bundle(callData)
                    nativeCallExecutor.execute {
                        try {
                            NativeCallActionHandler.handleDecline(applicationContext, forwardedData, source = "pluginCallback")
                        } catch (e: Exception) {
                            Log.e(TAG, "[DECLINE][ANDROID_NATIVE] source=pluginCallback background-dispatch failed", e)
                        }
                    }
                }
                CallkitEventCallback.CallEvent.ACCEPT -> {
                    IncomingCallVibrationManager.stop(applicationContext, source = "pluginCallback", reason = "accept", callId = callId)
                    // callId와 roomId가 모두 있으면 수락된 통화를 native store에 기록한다.
                    @Suppress("UNCHECKED_CAST")
                    val extra = callData.getSerializable("EXTRA_CALLKIT_EXTRA") as? HashMap<String, Any?>
                    val roomId = extra?.get("roomId")?.toString()?.takeIf { it.isNotBlank() }
                    // A missing or blank nickname falls back to a fixed placeholder, so the stored
                    // snapshot never holds null.
                    val callerNickname = extra?.get("callerNickname")?.toString()?.takeIf { it.isNotBlank() } ?: "알 수 없음"
                    // Without both ids nothing is stored, so MainActivity will not show over the
                    // lock screen for this accept; it is only logged.
                    if (callId != null && roomId != null) {
                        NativeCallAuthStore.saveAcceptedCall(applicationContext, callId, roomId, callerNickname)
                    }
                    Log.i(TAG, "[ACCEPT][ANDROID_NATIVE] source=pluginCallback action=accept callId=${callId ?: "-"} roomId=${roomId ?: "-"} caller=$callerNickname")
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Registered in Application.onCreate so accept and decline events are caught even when no
        // Flutter activity is running.
        FlutterCallkitIncomingPlugin.registerEventCallback(callkitEventCallback)
        Log.i(TAG, "[DECLINE][ANDROID_NATIVE] MainApplication registerEventCallback")
    }
}
