package com.telbelix.flow_messenger

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL

/**
 * Call actions taken natively while Dart may not be running, with the auth that Dart saved through
 * NativeCallAuthStore.
 */
object NativeCallActionHandler {
    private const val TAG = "flow_call"

    /** Tells the call server that the call in [data] is declined. Runs off the main thread. */
    fun handleDecline(context: Context, data: Bundle, source: String) {
        val callId = data.getString("EXTRA_CALLKIT_ID")?.takeIf { it.isNotBlank() }
        if (callId == null) {
            Log.w(TAG, "[DECLINE][ANDROID_NATIVE] source=$source skip reason=no_call_id")
            return
        }
        val auth = NativeCallAuthStore.readAuth(context)
        val baseUrl = auth.baseUrl?.takeIf { it.isNotBlank() }
        val accessToken = auth.accessToken?.takeIf { it.isNotBlank() }
        if (baseUrl == null || accessToken == null) {
            Log.w(TAG, "[DECLINE][ANDROID_NATIVE] source=$source callId=$callId skip reason=no_auth")
            return
        }

        Log.i(TAG, "[DECLINE][ANDROID_NATIVE] source=$source callId=$callId reject request")
        val connection = URL("${baseUrl.trimEnd('/')}/calls/${Uri.encode(callId)}/reject").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            val status = connection.responseCode
            if (status in 200..299) {
                Log.i(TAG, "[DECLINE][ANDROID_NATIVE] source=$source callId=$callId reject done status=$status")
            } else {
                Log.w(TAG, "[DECLINE][ANDROID_NATIVE] source=$source callId=$callId reject failed status=$status")
            }
        } finally {
            connection.disconnect()
        }
    }
}
