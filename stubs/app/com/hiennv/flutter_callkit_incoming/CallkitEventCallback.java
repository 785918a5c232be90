/*
 * Stand-in for the call-screen plugin's event callback (not served by any registry here): the plugin
 * calls it with ACCEPT or DECLINE and the call's data when the user answers or declines on its screen.
 */
package com.hiennv.flutter_callkit_incoming;

import android.os.Bundle;

public interface CallkitEventCallback {
    enum CallEvent {
        ACCEPT,
        DECLINE
    }

    void onCallEvent(CallEvent event, Bundle callData);
}
