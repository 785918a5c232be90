package com.telbelix.flow_messenger

import android.app.KeyguardManager
import com.hiennv.flutter_callkit_incoming.CallkitEventCallback.CallEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NativeCallSyncTest : AppTest() {
    // The overlay is for a locked screen; unlocked, the keyguard shadow fails the dismiss request.
    private fun lockScreen() = shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)

    @Test
    fun saveAuthKeepsValuesAndClearAuthRemovesThem() {
        val activity = launch()
        val auth = mapOf("baseUrl" to "http://127.0.0.1:1", "accessToken" to "at", "refreshToken" to "rt", "deviceId" to "d", "userId" to 42L)

        assertEquals("success", activity.callDart("call_flow/native_call_sync", "saveAuth", auth).answer)
        assertEquals(NativeCallAuth("http://127.0.0.1:1", "at", "rt", "d", "42"), NativeCallAuthStore.readAuth(app))

        assertEquals("success", activity.callDart("call_flow/native_call_sync", "clearAuth").answer)
        assertEquals(NativeCallAuth(null, null, null, null, null), NativeCallAuthStore.readAuth(app))
    }

    @Test
    fun acceptedCallIsConsumedOnce() {
        val activity = launch()
        deliver(CallEvent.ACCEPT, "call-1", hashMapOf("roomId" to "room-1", "callerNickname" to "Mina"))

        assertEquals(
            mapOf("callId" to "call-1", "roomId" to "room-1", "callerNickname" to "Mina"),
            activity.callDart("call_flow/native_call_sync", "consumeAcceptedCall").value,
        )
        val second = activity.callDart("call_flow/native_call_sync", "consumeAcceptedCall")
        assertEquals("success", second.answer)
        assertNull(second.value)
    }

    @Test
    fun blankNicknameBecomesThePlaceholderAndNoRoomStoresNothing() {
        val activity = launch()
        deliver(CallEvent.ACCEPT, "call-1", hashMapOf("roomId" to "room-1", "callerNickname" to " "))
        val payload = activity.callDart("call_flow/native_call_sync", "consumeAcceptedCall").value as Map<*, *>
        assertEquals("알 수 없음", payload["callerNickname"])

        deliver(CallEvent.ACCEPT, "call-2", hashMapOf("callerNickname" to "Mina"))
        assertNull(activity.callDart("call_flow/native_call_sync", "consumeAcceptedCall").value)
    }

    @Test
    fun acceptedCallShowsOverTheLockScreenOnCreate() {
        lockScreen()
        deliver(CallEvent.ACCEPT, "call-1", hashMapOf("roomId" to "room-1"))
        val activity = launch()
        assertTrue(shadowOf(activity).showWhenLocked)
        assertTrue(shadowOf(activity).turnScreenOn)

        assertEquals("success", activity.callDart("call_flow/call_service", "disableLockScreenOverlay").answer)
        assertFalse(shadowOf(activity).showWhenLocked)
        assertFalse(shadowOf(activity).turnScreenOn)
    }

    @Test
    fun lockScreenOverlayFollowsANewIntentOnlyWithAnAcceptedCall() {
        lockScreen()
        val controller = launchController()
        assertFalse(shadowOf(controller.get()).showWhenLocked)

        deliver(CallEvent.ACCEPT, "call-1", hashMapOf("roomId" to "room-1"))
        controller.newIntent(controller.intent)
        assertTrue(shadowOf(controller.get()).showWhenLocked)
        assertTrue(shadowOf(controller.get()).turnScreenOn)
    }
}
