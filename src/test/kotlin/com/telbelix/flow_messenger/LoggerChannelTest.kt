package com.telbelix.flow_messenger

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Test

class LoggerChannelTest : AppTest() {
    @Test
    fun longMessageIsSplitIntoChunksAtItsLevel() {
        val activity = launch()
        val message = "a".repeat(3500) + "b".repeat(3500) + "c".repeat(1000)

        assertEquals("success", activity.callDart("call_flow/logger", "log", mapOf("level" to "W", "message" to message)).answer)

        val warnings = logs().filter { it.type == Log.WARN }
        assertEquals(listOf("a".repeat(3500), "b".repeat(3500), "c".repeat(1000)), warnings.map { it.msg })
    }

    @Test
    fun emptyMessageLogsNothingButSucceeds() {
        val activity = launch()
        val before = logs().size

        assertEquals("success", activity.callDart("call_flow/logger", "log", mapOf("level" to "E", "message" to "")).answer)
        assertEquals(before, logs().size)
    }
}
