package com.telbelix.flow_messenger

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class VibrationTest : AppTest() {
    @Test
    fun vibratesInVibrateModeAndStopsOnlyForItsCall() {
        setRingerMode(AudioManager.RINGER_MODE_VIBRATE)
        val activity = launch()

        assertEquals("success", activity.callDart("call_flow/native_call_sync", "startIncomingVibration", mapOf("callId" to "c1")).answer)
        assertTrue(isVibrating())
        activity.callDart("call_flow/native_call_sync", "stopIncomingVibration", mapOf("callId" to "c2"))
        assertTrue(isVibrating())
        activity.callDart("call_flow/native_call_sync", "stopIncomingVibration", mapOf("callId" to "c1"))
        assertFalse(isVibrating())
    }

    @Test
    fun vibrationStopsByItselfAfter35Seconds() {
        setRingerMode(AudioManager.RINGER_MODE_VIBRATE)
        launch().callDart("call_flow/native_call_sync", "startIncomingVibration", mapOf("callId" to "c1"))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(34))
        assertTrue(isVibrating())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(isVibrating())
    }

    @Test
    fun nothingVibratesInNormalMode() {
        setRingerMode(AudioManager.RINGER_MODE_NORMAL)
        launch().callDart("call_flow/native_call_sync", "startIncomingVibration", mapOf("callId" to "c1"))
        assertFalse(isVibrating())
    }

    private fun push(type: String, callId: String?) {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
            .putExtra("type", type).putExtra("room_id", "r1")
        callId?.let { intent.putExtra("call_id", it) }
        app.sendBroadcast(intent)
        idleMainLooper()
    }

    @Test
    fun callPushesStartAndStopVibration() {
        setRingerMode(AudioManager.RINGER_MODE_VIBRATE)
        push("call_incoming", null)
        assertFalse(isVibrating())

        push("call_incoming", "c1")
        assertTrue(isVibrating())
        push("call_ended", "c1")
        assertFalse(isVibrating())
    }
}
