package com.telbelix.flow_messenger

import com.hiennv.flutter_callkit_incoming.CallkitEventCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/**
 * The start: the Application named in the manifest, then the launcher activity, then one log call
 * from Dart. Prints the app's log lines.
 */
class AppStartTest : AppTest() {
    @Test
    fun startsTheAppAndServesItsThreeChannels() {
        assertTrue(app is MainApplication)
        val activity = launch()

        val reply = activity.callDart("call_flow/logger", "log", mapOf("level" to "I", "message" to "hello from Dart"))
        assertEquals("success", reply.answer)
        assertTrue(logs().any { it.msg == "hello from Dart" })

        deliver(CallkitEventCallback.CallEvent.ACCEPT, null)
        assertTrue(logs().any { it.msg.startsWith("[ACCEPT][ANDROID_NATIVE] source=pluginCallback") })

        for (channel in listOf("call_flow/logger", "call_flow/call_service", "call_flow/native_call_sync")) {
            assertEquals(channel, "notImplemented", activity.callDart(channel, "unknown").answer)
        }
        ShadowLog.getLogs().forEach { println("${"VDIWEA"[it.type - 2]}/${it.tag}: ${it.msg}") }
    }
}
