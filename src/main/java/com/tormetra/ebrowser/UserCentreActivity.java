/*
 * Switches between logged-in and logged-out states and shows the current one. A login click only
 * sends the WeChat auth request. The user info arrives later through the callback registered in
 * onCreate, and onWechatUser stores it and refreshes the screen. A logout resets the same stored
 * values directly. Both paths set result 1070 and call showState.
 */
package com.tormetra.ebrowser;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tormetra.ebrowser.callback.WechatUserCallback;
import com.tormetra.ebrowser.utils.CallbackHub;
import com.tormetra.publiccode.util.AppPrefs;
import com.tormetra.publiccode.util.ConfigPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user centre: logs in with WeChat (the answer comes back through WXEntryActivity to the
 * WechatUserCallback registered here) and out again. The user id is kept in AppPrefs
 * (name_userid_sp, "0" when logged out), and what the menu shows in ConfigPrefs: the login type
 * (0 when logged out) and the user's icon. A change of the login state returns result code 1070.
 */
public class UserCentreActivity extends RootActivity implements View.OnClickListener {
    /**
     * Stored as the user id to mean logged out; isLoggedIn compares the id against it.
     */
    private static final String LOGGED_OUT = "0";
    private static final int WECHAT_LOGIN = 1;

    private TextView stateText;
    private Button loginButton;

    @Override
    public int getLayoutId() {
        return R.layout.activity_user_centre;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleBar();
        setTitle("个人中心");
        stateText = findViewById(R.id.user_state);
        loginButton = findViewById(R.id.user_login);
        loginButton.setOnClickListener(this);
        // The callback refers to this activity, so onDestroy clears it from the hub.
        CallbackHub.getInstance().setWechatUserCallback(new WechatUserCallback() {
            @Override
            public void onUserInfo(String data) {
                onWechatUser(data);
            }
        });
        showState();
    }

    private boolean isLoggedIn() {
        return !LOGGED_OUT.equals(AppPrefs.getNameUserId(this));
    }

    private void showState() {
        if (isLoggedIn()) {
            stateText.setText("已登录：" + AppPrefs.getNameUserId(this));
            loginButton.setText("退出登录");
        } else {
            stateText.setText("未登录");
            loginButton.setText("微信登录");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.user_login) {
            return;
        }
        if (isLoggedIn()) {
            // Logout resets the id, the login type and the icon together, so the menu shows no
            // leftover user.
            AppPrefs.saveNameUserId(this, LOGGED_OUT);
            ConfigPrefs.setUserLoginType(this, 0);
            ConfigPrefs.setUserIconName(this, null);
            setResult(1070);
            showState();
        } else {
            // The app id comes from resources. The installed check avoids sending a request that
            // no app could answer.
            IWXAPI wxApi = WXAPIFactory.createWXAPI(this, getString(R.string.weixin_appid), false);
            if (!wxApi.isWXAppInstalled()) {
                Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show();
                return;
            }
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            // WeChat returns the state value unchanged with its response.
            req.state = getPackageName();
            // Returns at once; any login result comes back later through the registered callback.
            wxApi.sendReq(req);
        }
    }

    /**
     * The WeChat user info (JSON): the unionid, else the openid, becomes the user id; headimgurl the icon.
     */
    private void onWechatUser(String data) {
        try {
            JSONObject user = new JSONObject(data);
            // JSON that has only an openid yields the openid; with neither key the id is empty and
            // the login fails.
            String userId = user.optString("unionid", user.optString("openid"));
            if (userId.isEmpty()) {
                Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show();
                return;
            }
            AppPrefs.saveNameUserId(this, userId);
            ConfigPrefs.setUserLoginType(this, WECHAT_LOGIN);
            // An absent headimgurl stores an empty icon name.
            ConfigPrefs.setUserIconName(this, user.optString("headimgurl"));
            setResult(1070);
            showState();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "登录失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy, so a late WeChat reply is not delivered to a finished
        // screen.
        CallbackHub.getInstance().setWechatUserCallback(null);
        super.onDestroy();
    }
}
