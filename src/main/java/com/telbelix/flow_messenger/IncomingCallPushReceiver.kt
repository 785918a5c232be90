/*
 * Receives a broadcast whose extras carry a call push and passes it on to
 * IncomingCallVibrationManager. The extras are flattened to strings, and the type field picks the
 * action. An incoming call starts vibration for its call id, while a cancelled, ended or rejected
 * call stops it. Pushes with no extras, an empty type or any other type are ignored.
 */
package com.telbelix.flow_messenger

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

class IncomingCallPushReceiver : BroadcastReceiver() {

  companion object {
    private const val TAG = "flow_call"
  }

  override fun onReceive(context: Context, intent: Intent) {
    val bundle = intent.extras ?: return
    val data = toStringMap(bundle)
    if (data.isEmpty()) return

    val type = data["type"]?.trim().orEmpty()
    if (type.isEmpty()) return

    val callId = data["call_id"]?.trim().orEmpty()
    val roomId = data["room_id"]?.trim().orEmpty()

    Log.i(
      TAG,
      "[VIBRATE][ANDROID_NATIVE] push received type=$type callId=${callId.ifBlank { "-" }} roomId=${roomId.ifBlank { "-" }} data=$data",
    )

    when (type) {
      "call_incoming" -> {
        // An incoming call without an id starts nothing, because the manager stores this id to
        // match later stop requests against.
        if (callId.isBlank()) return
        IncomingCallVibrationManager.start(
          context.applicationContext,
          callId = callId,
          source = "fcmReceiver",
        )
      }

      "call_cancelled", "call_ended", "call_rejected" -> {
        IncomingCallVibrationManager.stop(
          context.applicationContext,
          source = "fcmReceiver",
          reason = type,
          callId = callId.ifBlank { null },
        )
      }
    }
  }

  // Push extras arrive as a Bundle; each non-null value is kept in its string form.
  private fun toStringMap(bundle: Bundle): Map<String, String> = buildMap {
    for (key in bundle.keySet()) {
      @Suppress("DEPRECATION")
      bundle.get(key)?.let { put(key, it.toString()) }
    }
  }
}
