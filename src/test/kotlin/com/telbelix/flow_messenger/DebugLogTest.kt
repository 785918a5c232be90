package com.telbelix.flow_messenger

import android.util.Log
import app.log.DebugLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DebugLogTest : AppTest() {
    @Test
    fun logsUnderTheAsTagOnlyWhenEnabled() {
        DebugLog(enabled = false).logDebug("Net", "off")
        assertTrue(logs("AS/Net").isEmpty())

        DebugLog(enabled = true).logDebug("Net", "on")
        assertEquals(listOf(Log.DEBUG to "on"), logs("AS/Net").map { it.type to it.msg })
    }
}
