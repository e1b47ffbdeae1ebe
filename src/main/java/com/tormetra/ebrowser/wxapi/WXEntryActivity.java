/*
 * Receives WeChat SDK callbacks for login and sharing. onCreate or onNewIntent passes the
 * launching intent to the SDK, which calls onResp. A successful login response yields a code,
 * which is exchanged over HTTP for an access token and openid. Those are then used to fetch the
 * user-info JSON, which goes unparsed to the registered WechatUserCallback. Any other successful
 * response counts as a share: it clears a pending "play" action, or otherwise shows a toast and
 * notifies ShareCallback.
 */
package com.tormetra.ebrowser.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.callback.ShareCallback;
import com.tormetra.ebrowser.callback.WechatUserCallback;
import com.tormetra.ebrowser.entity.WechatEnum;
import com.tormetra.ebrowser.utils.AppConfig;
import com.tormetra.ebrowser.utils.CallbackHub;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.publiccode.net.http.request.HttpClient2;
import com.tormetra.publiccode.util.ActivityHelper;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.adblockplus.libadblockplus.R;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
    private IWXAPI wxApi;

    /**
     * Each HTTP response returns here with the step that produced it; the token step chains into
     * the user-info request.
     */
    private void handleWechatResult(WechatEnum action, String data){
        try {
            JSONObject json = new JSONObject(data);
            switch (action){
                case GETUNIONID:{
                    WechatUserCallback wechatUserCallback = CallbackHub.getInstance().getWechatUserCallback();
                    if(wechatUserCallback != null){
                        wechatUserCallback.onUserInfo(data);
                    }

                    break;
                }
                case GETACCESS_TOKEN:{
                    // A missing field or a non-JSON body throws JSONException, which is caught and
                    // logged, and the login chain stops without notifying anyone.
                    String accessToken = json.getString("access_token");
                    String openid = json.getString("openid");

                    requestWechatData(accessToken,openid,WechatEnum.GETUNIONID);

                    break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The first argument carries the authorization code for the token step and the access token
     * for the user-info step.
     */
    private void requestWechatData(String code, String openid, WechatEnum type){
        String url = null;
        // The API host can be overridden through the spwxapiurl preference and otherwise uses the
        // public WeChat endpoint.
        String api = ConfigPrefs.getStringPref(this, "spwxapiurl", "https://api.weixin.qq.com");

        switch (type){
            case GETACCESS_TOKEN:{
                url = api + "/sns/oauth2/" +
                        "access_token?appid="+getString(R.string.weixin_appid)+"&secret="+getString(R.string.weixin_appsecret)+"&code="+code+"&grant_type=authorization_code";

                break;
            }

            case GETUNIONID:{
                url = api + "/sns/userinfo?access_token="+code+"&openid="+openid;
                break;
            }
        }

        try {
            // The request runs asynchronously, and the lambda keeps the step type so the response
            // is routed back to the correct branch.
            HttpClient2.get(BrowserApplication.appContext, url, response -> handleWechatResult(type,response));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try
        {
            ActivityHelper.init(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        wxApi = WXAPIFactory.createWXAPI(this, this.getString(R.string.weixin_appid), false);

        try {
            // handleIntent returns true when the intent carried an SDK message and it has been
            // dispatched to onReq or onResp; the activity then closes itself.
            if(wxApi.handleIntent(this.getIntent(),this))
            {
                this.finish();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the new delivery rather than the
        // original launch intent.
        setIntent(intent);
        if (wxApi.handleIntent(intent, this))
        {
            this.finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Responses with any other error code, such as a user cancel, are ignored without
        // feedback.
        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            if(baseResp instanceof SendAuth.Resp){
                String code = ((SendAuth.Resp) baseResp).code;

                requestWechatData(code,"",WechatEnum.GETACCESS_TOKEN);
            }else {
                // A pending "play" action is consumed once and reset, so no share toast or
                // callback follows it.
                if("play".equals(AppConfig.pendingAction)){
                    AppConfig.pendingAction = "";
                }else {
                    Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
                    ShareCallback shareCallback = CallbackHub.getInstance().getShareCallback();
                    if(shareCallback != null){
                        shareCallback.onShare();
                    }
                }
            }

        }
    }
}
