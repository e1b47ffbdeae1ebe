/*
 * Holds the host Activity in two fields, activity and context. Both are set in onAttach only when
 * the context is an Activity, and cleared in onDetach after the superclass runs, so subclasses see
 * null outside that span.
 */
package com.tormetra.ebrowser.fragment;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Base of the home and web fragments: keeps the host activity (as both activity and context)
 * from attach to detach.
 */
public abstract class StatisticFragment extends Fragment {
    protected Activity activity;
    protected Activity context;

    @Override
    public void onAttach(Context context) {
        if (context instanceof Activity) {
            this.activity = (Activity) context;
            this.context = (Activity) context;
        }
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
        context = null;
    }
}
