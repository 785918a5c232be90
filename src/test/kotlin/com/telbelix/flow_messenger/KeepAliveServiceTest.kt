package com.telbelix.flow_messenger

import android.app.Application
import android.app.Notification
import android.app.Service
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

class KeepAliveServiceTest : AppTest() {
    private fun startFromDart(activity: MainActivity, nickname: String?): Pair<CallKeepAliveService, Int> {
        assertEquals("success", activity.callDart("call_flow/call_service", "start", mapOf("remoteNickname" to nickname, "callId" to "c1")).answer)
        val started = shadowOf(app as Application).nextStartedService
        val service = Robolectric.buildService(CallKeepAliveService::class.java, started).create().get()
        return service to service.onStartCommand(started, 0, 1)
    }

    private fun title(service: CallKeepAliveService): String? =
        shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun startRunsInForegroundWithWakeLockAndStopFreesIt() {
        val activity = launch()
        val (service, mode) = startFromDart(activity, "Mina")

        assertEquals(Service.START_STICKY, mode)
        assertEquals(CallKeepAliveService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals("Mina 님과 통화 중", title(service))
        assertTrue(shadowOf(service).lastForegroundNotification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, ReflectionHelpers.getField<Int>(wakeLock, "mFlags"))

        assertEquals("success", activity.callDart("call_flow/call_service", "stop").answer)
        assertEquals(CallKeepAliveService::class.java.name, shadowOf(app as Application).nextStoppedService.component!!.className)
        service.onDestroy()
        assertFalse(wakeLock.isHeld)
    }

    @Test
    fun blankNicknameGivesTheGenericTitle() {
        val (service, _) = startFromDart(launch(), "  ")
        assertEquals("통화 진행 중", title(service))
    }
}
