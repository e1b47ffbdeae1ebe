/*
 * Wraps an action name and a Bundle in a MessageEvent and posts it on the default EventBus, where
 * subscribers pick it up.
 */
package com.tormetra.ebrowser.message;

import android.os.Bundle;

import com.tormetra.ebrowser.event.MessageEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Sends a named message with data to the screens subscribed on the EventBus.
 */
public class PageController {

    public static void dispatch(String action, Bundle bundle) {
        EventBus.getDefault().post(new MessageEvent(action, bundle));
    }
}
