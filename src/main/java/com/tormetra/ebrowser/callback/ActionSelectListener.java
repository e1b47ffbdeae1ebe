/*
 * Callback that passes a chosen action's key together with its group.
 */
package com.tormetra.ebrowser.callback;

public interface ActionSelectListener {
    void onActionSelected(String key, String group);
}
