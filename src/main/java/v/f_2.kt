package v

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import com.telbelix.flow_messenger.CallKeepAliveService

/**
 * Puts the call keep-alive service in the foreground under the phoneCall type that the manifest
 * declares: f from API 29 to 33, g from API 34.
 */
object f_2 {
    fun f(service: Service, notification: Notification) {
        service.startForeground(CallKeepAliveService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
    }

    fun g(service: Service, notification: Notification) {
        service.startForeground(CallKeepAliveService.NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
    }
}
