package com.telbelix.flow_messenger

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.os.VibratorManager
import com.hiennv.flutter_callkit_incoming.CallkitEventCallback
import com.hiennv.flutter_callkit_incoming.FlutterCallkitIncomingPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** The Dart side's answer to one method call. */
class DartReply : MethodChannel.Result {
    var answer: String? = null
    var value: Any? = null

    override fun success(result: Any?) {
        answer = "success"
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answer = "error"
        value = errorCode
    }

    override fun notImplemented() {
        answer = "notImplemented"
    }
}

/**
 * Starts the app as Android does (Robolectric has made the manifest's Application already), plays
 * the Dart side over the Flutter stand-in and the user over the call-screen plugin stand-in.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Context get() = RuntimeEnvironment.getApplication()

    @After
    fun forgetPluginCallbacks() {
        FlutterCallkitIncomingPlugin.clearEventCallbacks()
    }

    fun launchController(): ActivityController<MainActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<MainActivity>
        return Robolectric.buildActivity(activityClass, intent).setup()
    }

    fun launch(): MainActivity = launchController().get()

    fun MainActivity.callDart(channel: String, method: String, arguments: Map<String, Any?>? = null): DartReply {
        val reply = DartReply()
        flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), reply)
        return reply
    }

    fun deliver(event: CallkitEventCallback.CallEvent, callId: String?, extra: HashMap<String, Any?>? = null) {
        val data = Bundle()
        data.putString("EXTRA_CALLKIT_ID", callId)
        data.putSerializable("EXTRA_CALLKIT_EXTRA", extra)
        FlutterCallkitIncomingPlugin.deliverEvent(event, data)
    }

    fun setRingerMode(mode: Int) {
        (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode = mode
    }

    fun isVibrating(): Boolean {
        val vibrator: Vibrator = (app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        return shadowOf(vibrator).isVibrating
    }

    fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    fun logs(tag: String = "flow_call"): List<ShadowLog.LogItem> = ShadowLog.getLogsForTag(tag)

    fun awaitLog(text: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (logs().none { it.msg.contains(text) }) {
            check(System.currentTimeMillis() < deadline) { "no log line with: $text" }
            Thread.sleep(20)
        }
    }
}
