package app.log

import android.util.Log

class DebugLog(
    val enabled: Boolean = false
) {
    fun logDebug(tag: String, message: String) {
        // Enabled defaults to false, so calls are dropped unless enabled.
        if (enabled) {
            // Tags get an "AS/" prefix.
            Log.d("AS/$tag", message)
        }
    }
}
