package com.telbelix.flow_messenger

import android.media.AudioManager
import callserver.CallServer
import com.hiennv.flutter_callkit_incoming.CallkitEventCallback.CallEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeDeclineTest : AppTest() {
    private val server = CallServer(0, "token-1").apply { start() }

    @After
    fun stopServer() = server.stop()

    private fun saveAuth(activity: MainActivity, token: String) {
        activity.callDart(
            "call_flow/native_call_sync",
            "saveAuth",
            mapOf("baseUrl" to "http://127.0.0.1:${server.port}", "accessToken" to token, "userId" to "7"),
        )
    }

    @Test
    fun declineStopsVibrationAndRejectsTheCallWithTheSavedToken() {
        setRingerMode(AudioManager.RINGER_MODE_VIBRATE)
        val activity = launch()
        saveAuth(activity, "token-1")
        activity.callDart("call_flow/native_call_sync", "startIncomingVibration", mapOf("callId" to "call-9"))

        deliver(CallEvent.DECLINE, "call-9")

        assertFalse(isVibrating())
        awaitLog("callId=call-9 reject done status=200")
        assertEquals(listOf("call-9"), server.rejectedCallIds)
    }

    @Test
    fun declineWithoutSavedAuthSendsNothing() {
        launch()
        deliver(CallEvent.DECLINE, "call-9")

        awaitLog("callId=call-9 skip reason=no_auth")
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun refusedRejectIsLoggedAsFailed() {
        saveAuth(launch(), "stale-token")
        deliver(CallEvent.DECLINE, "call-9")

        awaitLog("callId=call-9 reject failed status=401")
        assertTrue(server.rejectedCallIds.isEmpty())
    }
}
