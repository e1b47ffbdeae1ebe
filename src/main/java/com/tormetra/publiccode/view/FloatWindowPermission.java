/*
 * Calls back at once when overlay drawing is already allowed. Otherwise it registers a one-shot
 * activity lifecycle listener on the Application and opens the overlay settings page for this
 * package. The first activity of the app to resume after that removes the listener and calls
 * onGranted only if the permission is now present. A refusal therefore ends with no callback at
 * all.
 */
package com.tormetra.publiccode.view;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.tormetra.publiccode.util.WebUtils;

/**
 * Gets the overlay ("display over other apps") permission the floating player needs. When it is
 * missing the system settings page opens, and the grant is checked again when the app comes back.
 */
public class FloatWindowPermission {

    public interface Callback {
        void onGranted();
    }

    /** type is the caller's own request kind (1 = keep the player floating, 2 = permission only). */
    public static void request(Context context, int type, Callback callback) {
        if (WebUtils.canDrawOverlays(context)) {
            callback.onGranted();
            return;
        }
        // Registering on the Application hears the resume of any activity in the app, not only the
        // caller's.
        Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // The listener is unregistered first, so the check runs once whatever its outcome.
                application.unregisterActivityLifecycleCallbacks(this);
                if (WebUtils.canDrawOverlays(activity)) {
                    callback.onGranted();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK is required to start an activity from a context that is not an Activity, which
        // this method accepts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
