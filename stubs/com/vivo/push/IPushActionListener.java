// Stand-in for com.vivo.push.IPushActionListener (a phone maker's push SDK; see PushClient).
package com.vivo.push;

public interface IPushActionListener {

    /** @param state 0 on success, otherwise an error code */
    void onStateChanged(int state);
}
