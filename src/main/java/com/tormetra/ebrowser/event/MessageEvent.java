/*
 * An immutable pair of an action name and a Bundle. getMessage and getAction return the same
 * string, so subscribers may use either.
 */
package com.tormetra.ebrowser.event;

import android.os.Bundle;

/**
 * A named message with its data, posted on the EventBus (see message.PageController).
 */
public class MessageEvent {

    private final String action;
    private final Bundle bundle;

    public MessageEvent(String action, Bundle bundle) {
        this.action = action;
        this.bundle = bundle;
    }

    public String getAction() {
        return action;
    }

    // 同一个消息名
    public String getMessage() {
        return action;
    }

    public Bundle getBundle() {
        return bundle;
    }
}
