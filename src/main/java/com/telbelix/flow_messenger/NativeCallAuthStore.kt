package com.telbelix.flow_messenger

import android.content.Context

/**
 * The auth that Dart hands over, kept for native code that runs while Dart does not, and the call
 * accepted on the plugin's call screen until Dart consumes it. Both live in SharedPreferences, so
 * they outlive the process.
 */
object NativeCallAuthStore {
    private const val PREFS_NAME = "flow_native_call"
    private const val KEY_BASE_URL = "base_url"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_REFRESH_TOKEN = "refresh_token"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_ACCEPTED_CALL_ID = "accepted_call_id"
    private const val KEY_ACCEPTED_ROOM_ID = "accepted_room_id"
    private const val KEY_ACCEPTED_CALLER_NICKNAME = "accepted_caller_nickname"

    fun save(
        context: Context,
        baseUrl: String?,
        accessToken: String?,
        refreshToken: String?,
        deviceId: String?,
        userId: String?,
    ) {
        // A null value removes its key, so a later read never sees a stale value.
        prefs(context).edit()
            .putString(KEY_BASE_URL, baseUrl)
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .putString(KEY_DEVICE_ID, deviceId)
            .putString(KEY_USER_ID, userId)
            .apply()
    }

    fun clear(context: Context) = save(context, null, null, null, null, null)

    fun readAuth(context: Context): NativeCallAuth {
        val prefs = prefs(context)
        return NativeCallAuth(
            baseUrl = prefs.getString(KEY_BASE_URL, null),
            accessToken = prefs.getString(KEY_ACCESS_TOKEN, null),
            refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null),
            deviceId = prefs.getString(KEY_DEVICE_ID, null),
            userId = prefs.getString(KEY_USER_ID, null),
        )
    }

    fun saveAcceptedCall(context: Context, callId: String, roomId: String, callerNickname: String) {
        prefs(context).edit()
            .putString(KEY_ACCEPTED_CALL_ID, callId)
            .putString(KEY_ACCEPTED_ROOM_ID, roomId)
            .putString(KEY_ACCEPTED_CALLER_NICKNAME, callerNickname)
            .apply()
    }

    fun hasAcceptedCall(context: Context): Boolean = readAcceptedCall(context) != null

    /** Returns the stored call and removes it, so a second consume gets null. */
    fun consumeAcceptedCall(context: Context): NativeAcceptedCallSnapshot? {
        val snapshot = readAcceptedCall(context)
        clearAcceptedCall(context)
        return snapshot
    }

    fun clearAcceptedCall(context: Context) {
        prefs(context).edit()
            .remove(KEY_ACCEPTED_CALL_ID)
            .remove(KEY_ACCEPTED_ROOM_ID)
            .remove(KEY_ACCEPTED_CALLER_NICKNAME)
            .apply()
    }

    private fun readAcceptedCall(context: Context): NativeAcceptedCallSnapshot? {
        val prefs = prefs(context)
        val callId = prefs.getString(KEY_ACCEPTED_CALL_ID, null) ?: return null
        val roomId = prefs.getString(KEY_ACCEPTED_ROOM_ID, null) ?: return null
        return NativeAcceptedCallSnapshot(callId, roomId, prefs.getString(KEY_ACCEPTED_CALLER_NICKNAME, null).orEmpty())
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}

/** The auth saved by Dart's saveAuth; a value that Dart did not hand over is null. */
data class NativeCallAuth(
    val baseUrl: String?,
    val accessToken: String?,
    val refreshToken: String?,
    val deviceId: String?,
    val userId: String?,
)
