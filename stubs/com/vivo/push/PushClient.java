// Stand-in for com.vivo.push.PushClient (a phone maker's push SDK). Push services are not rebuilt and this
// device does not support them: isSupport() is false, turning push on answers with an error state through
// the caller's listener, and there is no registration id.
package com.vivo.push;

import android.content.Context;

public class PushClient {

    /** The SDK's state for "push is not supported on this device". */
    private static final int STATE_NOT_SUPPORTED = 101;

    private static PushClient instance;

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) {
            instance = new PushClient();
        }
        return instance;
    }

    public boolean isSupport() {
        // Fixed false; the real isSupport checks whether the device supports the push service.
        return false;
    }

    public void initialize() {
        // Nothing to set up without the vendor's push service.
    }

    public void turnOnPush(IPushActionListener listener) {
        if (listener != null) {
            listener.onStateChanged(STATE_NOT_SUPPORTED);
        }
    }

    public String getRegId() {
        return null;
    }
}
