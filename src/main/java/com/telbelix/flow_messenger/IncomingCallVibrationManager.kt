/*
 * Vibrates the device in a repeating pattern for an incoming call, but only while the ringer is in
 * vibrate mode. It stops the vibration on request or after a fixed timeout. start begins the
 * waveform, records the call id in shared preferences and posts an auto-stop to the main looper;
 * stop cancels the vibrator and clears that id. The stored id lets stop ignore requests naming a
 * different call, and it outlives the process. The pending auto-stop runnable lives only in this
 * singleton, and each successful start replaces any earlier one.
 */
package com.telbelix.flow_messenger

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

object IncomingCallVibrationManager {
  private const val TAG = "flow_call"
  private const val PREFS_NAME = "flow_incoming_vibration"
  private const val KEY_ACTIVE_CALL_ID = "active_call_id"
  /**
   * Thirty-five seconds after a successful start, the vibration is stopped even if no end push has
   * arrived.
   */
  private const val AUTO_STOP_MS = 35_000L
  /**
   * Timings in ms: wait 0, vibrate 1000, pause 1000; repeat index 0 loops this 2-second cycle
   * until cancelled.
   */
  private val pattern = longArrayOf(0L, 1_000L, 1_000L)
  /**
   * Bound to the main looper, so the auto-stop runs on the main thread whatever thread start was
   * called from.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private var autoStopRunnable: Runnable? = null

  fun start(context: Context, callId: String, source: String) {
    val appContext = context.applicationContext
    val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val ringerMode = audioManager.ringerMode
    Log.i(
      TAG,
      "[VIBRATE][ANDROID_NATIVE] start request source=$source callId=$callId ringerMode=${describeRingerMode(ringerMode)}",
    )
    // In normal or silent mode nothing vibrates. The stored id is cleared so that an id left from
    // an earlier call cannot block a later stop that names this call.
    if (ringerMode != AudioManager.RINGER_MODE_VIBRATE) {
      Log.i(
        TAG,
        "[VIBRATE][ANDROID_NATIVE] skip start source=$source callId=$callId reason=not_vibrate_mode",
      )
      clearActiveCallId(appContext)
      return
    }

    val vibrator = getVibrator(appContext)
    if (vibrator == null) {
      Log.w(
        TAG,
        "[VIBRATE][ANDROID_NATIVE] skip start source=$source callId=$callId reason=no_vibrator",
      )
      return
    }

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val effect = VibrationEffect.createWaveform(pattern, 0)
        val attributes = VibrationAttributes.Builder()
          .setUsage(VibrationAttributes.USAGE_ALARM)
          .build()
        vibrator.vibrate(effect, attributes)
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0))
      } else {
        @Suppress("DEPRECATION")
        vibrator.vibrate(pattern, 0)
      }

      // Recorded only after vibrate returns without throwing, so a failed start leaves no stored
      // id and no timer.
      saveActiveCallId(appContext, callId)
      scheduleAutoStop(appContext, callId)
      Log.i(
        TAG,
        "[VIBRATE][ANDROID_NATIVE] started source=$source callId=$callId pattern=${pattern.contentToString()}",
      )
    } catch (e: Exception) {
      Log.e(TAG, "[VIBRATE][ANDROID_NATIVE] start failed source=$source callId=$callId", e)
    }
  }

  fun stop(context: Context, source: String, reason: String, callId: String? = null) {
    val appContext = context.applicationContext
    val activeCallId = readActiveCallId(appContext)
    // Skipped only when both ids are known and differ. For example, with "A" stored, a request for
    // "B" is skipped, while a request for "A" or null stops the vibration.
    if (
      callId != null &&
      activeCallId != null &&
      callId != activeCallId
    ) {
      Log.i(
        TAG,
        "[VIBRATE][ANDROID_NATIVE] stop skipped source=$source reason=$reason requestedCallId=$callId activeCallId=$activeCallId (different call vibrating)",
      )
      return
    }

    // The pending timeout is removed first so it cannot fire a second stop later.
    cancelAutoStop()
    val vibrator = getVibrator(appContext)
    try {
      vibrator?.cancel()
      Log.i(
        TAG,
        "[VIBRATE][ANDROID_NATIVE] stopped source=$source reason=$reason activeCallId=${activeCallId ?: "-"}",
      )
    } catch (e: Exception) {
      Log.e(
        TAG,
        "[VIBRATE][ANDROID_NATIVE] stop failed source=$source reason=$reason activeCallId=${activeCallId ?: "-"}",
        e,
      )
    } finally {
      // Cleared even if cancel throws, so a failed cancel does not leave a stale id that would
      // block stops for another call.
      clearActiveCallId(appContext)
    }
  }

  private fun scheduleAutoStop(context: Context, callId: String) {
    // A new start replaces the timer instead of adding one, so only the latest call's timeout is
    // pending.
    cancelAutoStop()
    val appContext = context.applicationContext
    autoStopRunnable = Runnable {
      Log.i(TAG, "[VIBRATE][ANDROID_NATIVE] auto-stop timeout callId=$callId")
      // Because it passes its own id, this timeout does nothing if another call's id has been
      // stored in the meantime.
      stop(appContext, source = "autoStop", reason = "timeout", callId = callId)
    }
    mainHandler.postDelayed(autoStopRunnable!!, AUTO_STOP_MS)
  }

  private fun cancelAutoStop() {
    autoStopRunnable?.let { mainHandler.removeCallbacks(it) }
    autoStopRunnable = null
  }

  private fun getVibrator(context: Context): Vibrator? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // The as? cast yields null instead of throwing if no such service is returned, and start
      // then logs no_vibrator.
      val manager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
      manager?.defaultVibrator
    } else {
      @Suppress("DEPRECATION")
      context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
  }

  private fun describeRingerMode(mode: Int): String {
    return when (mode) {
      AudioManager.RINGER_MODE_SILENT -> "silent"
      AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
      AudioManager.RINGER_MODE_NORMAL -> "normal"
      else -> mode.toString()
    }
  }

  /**
   * An id written just before by apply is already visible here, because apply updates the
   * in-memory preferences at once and writes to disk later.
   */
  private fun readActiveCallId(context: Context): String? {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .getString(KEY_ACTIVE_CALL_ID, null)
  }

  private fun saveActiveCallId(context: Context, callId: String) {
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY_ACTIVE_CALL_ID, callId)
      .apply()
  }

  private fun clearActiveCallId(context: Context) {
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .remove(KEY_ACTIVE_CALL_ID)
      .apply()
  }
}
