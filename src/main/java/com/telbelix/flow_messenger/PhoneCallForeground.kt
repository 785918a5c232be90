package com.telbelix.flow_messenger

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo

/**
 * Puts the call keep-alive service in the foreground under the phoneCall type that the manifest
 * declares: startApi29 from API 29 to 33, startApi34 from API 34.
 */
object PhoneCallForeground {
    fun startApi29(service: Service, notification: Notification) {
        service.startForeground(CallKeepAliveService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
    }

    fun startApi34(service: Service, notification: Notification) {
        service.startForeground(CallKeepAliveService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
    }
}
