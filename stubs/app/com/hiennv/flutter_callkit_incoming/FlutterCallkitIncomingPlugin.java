/*
 * Stand-in for the call-screen plugin (not served by any registry here). It keeps the registered
 * event callbacks, and deliverEvent hands an event with its call data to each of them, as the plugin
 * does when the user answers or declines on its call screen. No call screen is shown.
 */
package com.hiennv.flutter_callkit_incoming;

import android.os.Bundle;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlutterCallkitIncomingPlugin {
    private static final List<CallkitEventCallback> eventCallbacks = new CopyOnWriteArrayList<>();

    public static void registerEventCallback(CallkitEventCallback callback) {
        eventCallbacks.add(callback);
    }

    public static void deliverEvent(CallkitEventCallback.CallEvent event, Bundle callData) {
        for (CallkitEventCallback callback : eventCallbacks) {
            callback.onCallEvent(event, callData);
        }
    }

    /**
     * The plugin's callbacks live as long as its process. One JVM starts the app many times under
     * Robolectric, so the tests clear the callbacks after each start; the app never calls this.
     */
    public static void clearEventCallbacks() {
        eventCallbacks.clear();
    }
}
