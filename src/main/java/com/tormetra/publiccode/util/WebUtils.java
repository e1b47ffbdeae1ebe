/*
 * Static helpers shared across the app for device and package queries, ad and channel decisions,
 * WebView support, URL and file-name parsing, and small UI adjustments. Device identifiers are
 * read once and then cached in preference stores, while the user agent, the app agent, the
 * debug-state flag and the progress dialog with its timer live in static fields for the life of
 * the process. The WebView script strings inject page behaviour, and getCrossDomainResponse
 * answers the marker URLs that the cross-domain script creates. Ad and review checks combine the
 * channel meta-data, stored config arrays, the splash count, the install time and a stored city
 * pattern. Most methods catch their own exceptions and return a fixed fallback instead of
 * throwing.
 */
package com.tormetra.publiccode.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import androidx.core.content.FileProvider;

import com.tormetra.publiccode.R;
import com.tormetra.publiccode.net.http.request.HttpClient2;
import com.tormetra.publiccode.view.PermissionDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class WebUtils {

    /**
     * Prefix matched by shouldLog; only URLs that start with this exact string qualify.
     */
    public static String logUrl = "https://log.example:8082/";

    // 注入网页的谷歌翻译脚本
    public static String translateJs = "function openTranslate() {\n    if (window.aTansElement)\n        try {\n            window.aTansElement.dispose(), window.aTansElement = void 0\n        } catch (e) {}\n    var t = \"google_translate_element\",\n        e = document.getElementById(t);\n    e && e.parentNode && e.parentNode.removeChild(e);\n    var o = document.createElement(\"div\");\n    o.id = t, document.documentElement.appendChild(o);\n    var n = \"googleTranslateElementInit\";\n    window[n] = function() {\n        var e = new window.google.translate.TranslateElement({\n            pageLanguage: \"auto\",\n            includedLanguages: \"zh-CN,zh-TW,en,ja,ru,de,pt,es,fr,hi,ko,it,th,vi,ar,az,be,bn,cs,hr,hu,in,pl,sl,tr,uk\"\n        }, t);\n        window.aTansElement = e, setTimeout(function() {\n            e.showBanner(!0)\n        }, 100)\n    };\n    var a = \"google_trans_id_a\",\n        r = document.getElementById(a);\n    r && r.parentNode && r.parentNode.removeChild(r), (r = document.createElement(\"script\")).id = a, r.async = !0, r.parentNode || (document.head ? document.head : document.documentElement).appendChild(r), r.src = \"//translate.google.cn/translate_a/element.js?cb=\" + n, r.onerror = function() {}\n}\nopenTranslate();";

    // 为页面中的iframe和video创建跨域的隐藏iframe
    public static String crossDomainIframeJs = "var iframeObj = document.querySelectorAll(\"iframe\");\n    for (var i = 0; i < iframeObj.length; i++) {\n        if (iframeObj[i].offsetHeight > 0) {\n            buildCrossDomainIframe(iframeObj[i].src, true);\n        }\n    }\n    var videoObj = document.querySelectorAll(\"video\");\n    for (var i = 0; i < videoObj.length; i++) {\n        buildCrossDomainIframe(document.URL, false);\n    }\n    function buildCrossDomainIframe(mySrc, isIframe) {\n        var myIframeTag = isIframe ? \"myiframeplaybycrossdomain\" : \"myvideoplaybycrossdomain\";\n        var myObj = document.querySelectorAll(\".\" + myIframeTag);\n        for (var i = 0; i < myObj.length; i++) {\n            if (myObj[i].src == mySrc + myIframeTag) {\n                return;\n            }\n        }\n        var obj = document.createElement(\"iframe\");\n        obj.src = mySrc + myIframeTag;\n        obj.className = myIframeTag;\n        obj.style.display = \"none\";\n        document.body.appendChild(obj);\n    }";

    // 在视频上覆盖透明遮罩，点击时交给应用播放
    public static String videoMaskJs = "var theIntervalCount = 0;\n    var isVideoTag = false;\n    var theInterval = setInterval(function () {\n        var videoObj = document.querySelectorAll(\"video\");\n        if (videoObj.length == 0) {\n            videoObj = document.querySelectorAll(\"iframe\");\n        } else {\n            isVideoTag = true;\n        }\n        if (videoObj.length == 0 && theIntervalCount < 10) {\n            theIntervalCount++;\n        } else {\n            clearInterval(theInterval);\n            setTimeout(function () {\n                var currObj;\n                for (var i = 0; i < videoObj.length; i++) {\n                    if (videoObj[i].offsetHeight > 0 || videoObj.length == 1) {\n                        currObj = videoObj[i];\n                        i = videoObj.length;\n                    }\n                }\n                if (isVideoTag) { currObj.pause(); }\n                bulidMask(currObj);\n            }, isVideoTag ? 1000 : 0);\n        }\n    }, 50);\n    function resumeAllVideo() {\n        document.querySelector(\"#videomaskdiv\").style.visibility = \"hidden\";\n    }\n    function bulidMask(videoObj) {\n        var theWidth = videoObj.offsetWidth;\n        var theHeight = videoObj.offsetHeight;\n        if (theWidth < 10 || theHeight < 10) {\n            theWidth = document.body.offsetWidth;\n            theHeight = theWidth * 9 / 16;\n        }\n        if (!document.querySelector(\"#videomaskdiv\")) {\n            var maskdiv = document.createElement(\"div\");\n            maskdiv.setAttribute(\"id\", \"videomaskdiv\");\n            maskdiv.setAttribute(\"style\", \"position:absolute;width:\" + theWidth + \"px;height:\" + theHeight + \"px;top:\" + videoObj.offsetTop + \"px;z-index:99999;background:#ff0000;opacity:.0;\");\n            maskdiv.addEventListener(\"click\", function (e) { toApp.clickWebToPlayVideo(document.URL);e.stopPropagation(); });\n            videoObj.parentNode.insertBefore(maskdiv, videoObj);\n            if (maskdiv.parentNode.style.display == \"none\") {\n                maskdiv.parentNode.style.display = \"\";\n            }\n        } else { if (document.querySelector(\"#videomaskdiv\").style.visibility != \"visible\") { document.querySelector(\"#videomaskdiv\").style.visibility = \"visible\"; } }\n    }";

    // 隐藏视频遮罩并移除跨域iframe
    public static String removeVideoMaskJs = "try{resumeAllVideo();}catch(e){}try{removeMyIframe();\n    removeMyIframeByIframe();\n    function removeMyIframe(objDocument) {\n        var myObj;\n        if (objDocument) {\n            myObj = objDocument.querySelectorAll(\".myiframeplaybycrossdomain\");\n        } else {\n            myObj = document.querySelectorAll(\".myvideoplaybycrossdomain,.myiframeplaybycrossdomain\");\n        }\n        for (var i = 0; i < myObj.length; i++) {\n            myObj[i].parentNode.removeChild(myObj[i]);\n        }\n    }\n    function removeMyIframeByIframe() {\n        for (var i = 0; i < window.frames.length; i++) {\n            try {\n                var href = window.frames[i].location.href;\n                if (href.indexOf(\"myiframeplaybycrossdomain\") == -1 && href != \"about:blank\") {\n                    removeMyIframe(window.frames[i].document);\n                }\n            } catch (e) { }\n        }\n    }}catch(e){}";

    /**
     * Reads the channel string from the application meta-data. Returns "" when the lookup throws,
     * for example when the app has no meta-data bundle; if the bundle exists but lacks the key,
     * Bundle.getString gives null.
     */
    public static String getChannel(Context ctx) {
        String str = "";
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            str = ai.metaData.getString("UMENG_CHANNEL");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Checks for a folder named by DensityUtils.DIR_NAME under the app-specific external files
     * directory. It only tests existence and does not create anything.
     */
    public static boolean hasExternalFile(Context context) {
        File externalFilesDir = context.getExternalFilesDir("");
        File dir = new File(externalFilesDir + File.separator + DensityUtils.DIR_NAME);
        return dir.exists();
    }

    /**
     * Full pixel width reported by the default display's metrics at the moment of the call.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Rounds half away from zero so negative values stay symmetric: at density 2.75, dp 10 gives
     * 27.5 + 0.5 = 28, and at density 1.5, dp -3 gives -4.5 - 0.5 = -5.0, which truncates to -5.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + (dp >= 0 ? 0.5f : -0.5f));
    }


    /**
     * Decides from a stored config array whether to show the gated content: config[4] selects the
     * mode, config[5] is read in mode "4", and config[0] to config[3] are per-channel flags. Any
     * exception, such as a null or too-short array or a null entry, makes the method return true.
     */
    public static boolean checkChannelConfig(Context ctx, String[] config) {
        try {
            // Mode "3" always refuses, and modes "99" and "5" always accept. Mode "4" uses the
            // city check: a city that matches the stored list goes to the reward rule, and any
            // other city accepts only when config[5] is "2".
            if (config[4].equals("3")) {
                return false;
            } else if (config[4].equals("4")) {
                // 一线城市显示激励广告，非一线城市根据配置展示广告
                boolean isFirstTierCity = isFirstTierCity(ctx);
                if (isFirstTierCity) {
                    return shouldShowReward(ctx);
                } else {
                    return config[5].equals("2");
                }
            } else if (config[4].equals("99") || config[4].equals("5")) {
                return true;
            } else {
                // Default branch: only the four channel values tested below can return true, and
                // any other channel returns false. An absent channel key makes getChannel return
                // null, so equals throws and the catch returns true.
                String channel = getChannel(ctx);
                boolean isKnownChannel = channel.equals("huawei") || channel.equals("xiaomi") || channel.equals("oppo") || channel.equals("vivo");
                if (isKnownChannel) {
                    String channelFlag = "";
                    switch (channel) {
                        case "huawei":
                            channelFlag = config[0];
                            break;
                        case "xiaomi":
                            channelFlag = config[1];
                            break;
                        case "oppo":
                            channelFlag = config[2];
                            break;
                        case "vivo":
                            channelFlag = config[3];
                            break;
                    }
                    // A channel flag of "2" narrows acceptance to the reward window. Any other
                    // flag keeps true. For example, a channel mapped to config[2] = "2" with 5
                    // splashes and an install 3 hours ago gives false.
                    if (channelFlag.equals("2")) {
                        isKnownChannel = shouldShowReward(ctx);
                    }
                }
                return isKnownChannel;
            }
        } catch (Exception e) {
            // Failure to read or parse the config falls back to showing, not hiding.
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Returns 0 when the package lookup fails, so callers can't tell a failure from a real version
     * code of 0.
     */
    public static int getVersionCode(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();

        int version_code = 0;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            version_code = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version_code;
    }

    /**
     * Looks under the public Downloads directory for DIR_NAME and then a subfolder named after the
     * package. Existence is the only test.
     */
    public static boolean hasDownloadFile(Context context) {
        File dir = new File(Environment.getExternalStoragePublicDirectory
                (Environment.DIRECTORY_DOWNLOADS) + File.separator + DensityUtils.DIR_NAME + File.separator + context.getPackageName());
        return dir.exists();
    }

    /**
     * Pixel height from the default display's metrics.
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) (context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * An empty or null value goes through the one-argument ErrorReporter overload, so the event is
     * never reported with a blank value.
     */
    public static void reportEvent(Context context, String event, String value) {
        if (TextUtils.isEmpty(value)) {
            ErrorReporter.report(context, event);
        } else {
            ErrorReporter.report(context, event, value);
        }
    }

    /**
     * Three-way result: true when Wi-Fi is connected or connecting, false when only mobile data
     * is, and null when neither is, or when a network info is null and the resulting exception is
     * swallowed.
     */
    public static Boolean getActiveNetworkKind(Context context) {
        Boolean isWifiConnected = null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo.State wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
                isWifiConnected = true;
        } catch (Exception e) {
        }

        // Mobile is checked only when Wi-Fi did not settle the answer, so Wi-Fi wins when both are
        // up.
        if (isWifiConnected == null) {
            try {
                NetworkInfo.State wap = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
                if (wap == NetworkInfo.State.CONNECTED || wap == NetworkInfo.State.CONNECTING)
                    isWifiConnected = false;
            } catch (Exception e) {
            }
        }
        return isWifiConnected;
    }

    /**
     * Cache for getAppAgent. An empty value means the agent has not been built yet or building it
     * failed.
     */
    private static String deviceInfo;

    /**
     * Builds the escaped user agent followed by a space and the package name with the version code
     * appended directly, with no separator. The result is cached after the first successful build.
     */
    public static String getAppAgent(Context context) {
        if (TextUtils.isEmpty(deviceInfo)) {
            try {
                deviceInfo = getUserAgent(context) + " " + context.getPackageName() + getVersionCode(context);
            } catch (Exception e) {
                // Resetting to "" leaves the cache empty, so the next call tries again instead of
                // keeping a failure.
                deviceInfo = "";
                e.printStackTrace();
            }
        }
        return deviceInfo;
    }

    /**
     * Escaped default user agent, computed once per process by getUserAgent. Null means it has not
     * been computed yet.
     */
    public static String userAgent;

    /**
     * Gets the WebView default agent on API 17 and above, or the http.agent system property
     * otherwise or when the WebView call throws. It then stores an escaped copy in the static
     * field and returns that field.
     */
    public static String getUserAgent(Context context) {
        if (userAgent == null) {
            String userAgent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    userAgent = WebSettings.getDefaultUserAgent(context);
                } catch (Exception e) {
                    userAgent = System.getProperty("http.agent");
                }
            } else {
                userAgent = System.getProperty("http.agent");
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0, length = userAgent.length(); i < length; i++) {
                char c = userAgent.charAt(i);
                if (c <= '\u001f' || c >= '\u007f') {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            // The local variable in this block hides the field, so this write through the class
            // name is what fills the cache that the final return reads.
            WebUtils.userAgent = sb.toString();
        }
        return userAgent;
    }

    /**
     * True only when an Ethernet network info exists and reports connected. A missing service or
     * any exception gives false.
     */
    @SuppressLint("MissingPermission")
    public static boolean isEthernetConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            return networkInfo != null && networkInfo.isConnected();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Cached flag for isSpecialDevice: -1 means not read yet, 0 means not set and 1 means set.
     * Once it reaches 1 it stays 1 for the process.
     */
    private static int adbEnabledState = -1;

    /**
     * Shortcut for isSpecialDevice with the extra checks turned on.
     */
    public static boolean isRestrictedDevice(Context context) {
        return isSpecialDevice(context, true);
    }

    // 安卓11以上且适配类型为0，或下载目录中存在该目录
    public static boolean isScopedStorageLimited(Context context) {
        return isStorageDenied(context) || hasDownloadFile(context);
    }

    /**
     * True on API 30 and above only when the stored Android 11 adapter user type is exactly 0.
     */
    public static boolean isStorageDenied(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && AppPrefs.getAdapterAndroid11UserType(context) == 0;
    }

    /**
     * Returns false at once for the "none" channel, before any cached state is read or written.
     * Otherwise it reads the ADB-enabled setting once per process and, when asked, applies two
     * further checks that can raise the flag to 1.
     */
    public static boolean isSpecialDevice(Context context, boolean hasCustomCheck) {
        if (getChannel(context).equals("none")) {
            return false;
        }
        // If reading the setting throws, the flag stays -1 and the read is tried again on the next
        // call.
        if (adbEnabledState == -1) {
            try {
                adbEnabledState = android.provider.Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Global.ADB_ENABLED, 0) > 0 ? 1 : 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A cached 0 is not final: with hasCustomCheck set, the marker-substring and config tests
        // run again on every call until one of them sets the flag to 1.
        if (adbEnabledState != 1) {
            if (hasCustomCheck) {
                try {
                    if (getUserAgent(context).contains("Springer813")) {
                        adbEnabledState = 1;
                    } else {
                        String[] sccConfig = AppPrefs.getSccConfig(context);
                        // A stored config whose fifth entry is "5" also marks the device. A null
                        // or short array throws and is caught, which leaves the flag as it was.
                        if (sccConfig[4].equals("5")) {
                            adbEnabledState = 1;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return adbEnabledState == 1;
    }

    /**
     * True during the first three splashes (count 0, 1 or 2) or within 7,200,000 ms, which is 2
     * hours, after the stored install time.
     */
    public static boolean shouldShowReward(Context ctx) {
        return AppPrefs.getSplashCount(ctx) < 3
                || AppPrefs.getInstallTime(ctx) + 7200000 > System.currentTimeMillis();
    }

    /**
     * Appends a fixed tag, the last package-name segment and the version code to the escaped user
     * agent. For package com.tormetra.publiccode with version code 42, the segment part is
     * "publiccode 42".
     */
    public static String getHuaweiUserAgent(Context ctx) {
        String info = "";
        try {
            PackageManager packageManager = ctx.getPackageManager();
            String packageName = ctx.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            int version_code = packageInfo.versionCode;
            info = ";(HUAWEI);haowangzhi;" + packageName.substring(packageName.lastIndexOf(".") + 1) + " " + version_code;
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            return getUserAgent(ctx) + info;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only if getUserAgent throws. It returns a fixed agent string with the same
        // suffix, which is "" when the package lookup failed.
        return "Mozilla/5.0 (Linux; U; Android 4.3; en-us; SM-N900T Build/JSS15J) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30" + info;
    }

    /**
     * Returns "none" when the lookup fails. It can also return null when the package declares no
     * version name.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String version = "none";
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Treats the stored city list as regex alternatives and reports whether any of them is found
     * inside the current city. An empty current city, or any exception such as a pattern syntax
     * error, leaves the default of true.
     */
    public static boolean isFirstTierCity(Context ctx) {
        boolean result = true;
        try {
            String currentCity = ConfigPrefs.getCurrentCity(ctx);
            if (!currentCity.equals("")) {
                String noLocationCities = ConfigPrefs.getNoLocationCities(ctx);
                // The list is inserted into the pattern unescaped, so a stored value such as "A|B"
                // matches any city containing A or B.
                Pattern cityPattern = Pattern.compile("(" + noLocationCities + ")");

                Matcher cityMatcher = cityPattern.matcher(currentCity);

                result = cityMatcher.find();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        new StringBuilder().append("isFirstTierCity_").append(result ? "是" : "非").append("一线城市").toString();
        return result;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. When the identifier is missing
     * it returns 0 rather than throwing.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Replaces the file's whole contents with the string in the platform default charset, which is
     * UTF-8 on Android. It returns false on any exception, including a bare file name with no
     * parent directory, because new File(null) throws.
     */
    public static boolean writeFile(String filePath, String content) {
        try {
            File f = new File(filePath);
            if (!f.exists()) {
                File parentFile = new File(f.getParent());
                parentFile.mkdirs();
                f.createNewFile();
            } else {
                // An existing file is deleted first, and the FileOutputStream below creates it
                // again and writes it from the start.
                f.delete();
            }
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(content.getBytes());
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Below API 23 overlay drawing needs no runtime grant, so the result stays true. From API 23
     * on, Settings.canDrawOverlays is called through reflection, and any reflection failure gives
     * false.
     */
    public static boolean canDrawOverlays(Context context) {
        Boolean result = Boolean.TRUE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                result = (Boolean) Settings.class.getDeclaredMethod("canDrawOverlays", Context.class).invoke(null, context);
            } catch (Exception e) {
                result = Boolean.FALSE;
            }
        }
        return result;
    }

    /**
     * Returns a new two-element array holding x and then y in window coordinates.
     */
    public static int[] getLocationInWindow(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location;
    }

    /**
     * Each position is an independent digit from 0 to 9, so leading zeros are kept: 3 can give
     * "047". A count of zero or less gives "".
     */
    public static String randomDigits(int cnt) {
        String ret = "";
        for (int i = 0; i < cnt; ++i) ret += String.valueOf((int) (Math.random() * 10));
        return ret;
    }

    /**
     * Shows a dialog that closes itself after 10,000 ms. The handler and the dialog are shared
     * statics, so each new call cancels the timer still pending from an earlier call before it
     * starts its own.
     */
    public static void showProgressDialog(Activity activity, String title, String msg, int style) {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        PermissionDialog.DialogBuilder builder = new PermissionDialog.DialogBuilder(activity);
        builder.setStyle(style);
        builder.setTitle(title);
        builder.setMessage(msg);
        dialog = builder.create();
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The identity check stops a late dismiss of an older dialog from clearing the
                // handler that now belongs to a newer one.
                if (handler != null && dialogInterface == dialog) {
                    handler.removeCallbacksAndMessages(null);
                    handler = null;
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (handler != null && dialogInterface == dialog) {
                    handler.removeCallbacksAndMessages(null);
                    handler = null;
                }
            }
        });
        // The handler is created after show(), on the calling thread's looper, so the method must
        // be called from a thread that has a looper, normally the UI thread.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog == null) {
                    return;
                }
                dialog.dismiss();
            }
        }, 10000);
    }

    /**
     * Timer handler for the current progress dialog, or null after that dialog was dismissed or
     * cancelled.
     */
    static Handler handler;
    /**
     * The most recently shown progress dialog. It is not cleared on dismiss, so the timer can call
     * dismiss on a dialog that has already closed.
     */
    private static PermissionDialog dialog;

    private static String getMimeType(String filePath) {
        if (filePath.endsWith(".apk"))
            return "application/vnd.android.package-archive";
        else if (filePath.endsWith(".txt"))
            return "text/plain";
        else if (filePath.endsWith(".rar"))
            return "application/x-rar-compressed";
        else if (filePath.endsWith(".zip"))
            return "application/zip";
        else if (filePath.endsWith(".pdf"))
            return "application/pdf";
        else if (filePath.endsWith(".doc") || filePath.endsWith(".docx"))
            return "application/msword";
        else if (filePath.endsWith(".xls") || filePath.endsWith(".xlsx"))
            return "application/vnd.ms-excel";
        else if (filePath.endsWith(".ppt") || filePath.endsWith(".pptx"))
            return "application/vnd.ms-powerpoint";
        else if (filePath.endsWith(".mp3"))
            return "audio/x-mpeg";
        else if (filePath.endsWith(".wma"))
            return "audio/x-ms-wma";
        else if (filePath.endsWith(".rm") || filePath.endsWith(".rmvb"))
            return "audio/x-pn-realaudio";
        else if (filePath.endsWith(".avi"))
            return "video/x-msvideo";
        else if (filePath.endsWith(".mp4"))
            return "video/mp4";
        else if (filePath.endsWith(".3gp"))
            return "video/3gpp";
        else if (filePath.endsWith(".jpg") || filePath.endsWith(".png") || filePath.endsWith(".jpeg") || filePath.endsWith(".gif"))
            return "image/*";
        else
            return "*/*";
    }

    /**
     * Answers the marker URLs created by crossDomainIframeJs, which appends
     * "myiframeplaybycrossdomain" or "myvideoplaybycrossdomain" to a source URL, with the HTML
     * asset named "iframe" or "video". Any other URL returns null, so WebView loads it normally.
     */
    public static WebResourceResponse getCrossDomainResponse(Context context, String url) {
        if (url.endsWith("myiframeplaybycrossdomain")) {
            return getAssetResponse(context, "text/html", "iframe");
        } else if (url.endsWith("myvideoplaybycrossdomain")) {
            return getAssetResponse(context, "text/html", "video");
        }
        return null;
    }

    /**
     * The opened asset stream is handed to the WebResourceResponse, which owns it from then on. A
     * missing asset logs the error and returns null.
     */
    public static WebResourceResponse getAssetResponse(Context ctx, String mimeType, String fileName) {
        try {
            InputStream inputStream = ctx.getAssets().open(fileName);
            return new WebResourceResponse(mimeType, "UTF-8", inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passing a null view makes hideSoftInput use the window's decor view.
     */
    public static void hideKeyboard(Activity activity) {
        hideSoftInput(activity, null);
    }

    /**
     * True once some run of at least 10 consecutive letters or digits contains both a digit and a
     * cased letter. For example, "abc123defg" succeeds on its 10th character, while "abcde-12345"
     * fails because the '-' resets the run and the 5 characters after it are too few.
     */
    public static boolean isStrongPassword(String aSuperSecretPassword) {
        int seqCharCount = 0;
        boolean conHasNumber = false;
        boolean conHasLetter = false;
        for (int CharN = 0; CharN < aSuperSecretPassword.length(); CharN++) {
            char c = aSuperSecretPassword.charAt(CharN);
            if (Character.isLetterOrDigit(c)) {
                if (Character.isDigit(c)) {
                    conHasNumber = true;
                }
                // Letters with no case, such as CJK ideographs, extend the run but never count as
                // the required letter.
                if (Character.isLowerCase(c) | Character.isUpperCase(c)) {
                    conHasLetter = true;
                }
                seqCharCount++;
                if (seqCharCount >= 10 && conHasNumber && conHasLetter) {
                    return true;
                }
            } else {
                // Any character that is not a letter or digit starts the run over and clears both
                // flags.
                seqCharCount = 0;
                conHasNumber = false;
                conHasLetter = false;
            }
        }
        return false;
    }


    /**
     * 隐藏输入法。
     *
     * @param view 要隐藏输入法的 View。如果为 null，使用 window 中默认的 View
     */
    public static void hideSoftInput(final Activity activity, View view) {
        if (activity == null) {
            return;
        }
        if (view == null) {
            // peekDecorView returns null until the window has a decor view, and in that case the
            // method does nothing.
            view = activity.getWindow().peekDecorView();
        }
        if (view == null) {
            return;
        }
        final View finalView = view;
        // Posting to the UI thread lets callers on any thread use this method. The token is read
        // inside the runnable, so it reflects the view's state when the post runs.
        activity.runOnUiThread(() -> {
            try {
                InputMethodManager im = ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
                im.hideSoftInputFromWindow(finalView.getWindowToken(), 0);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        });
    }

    /**
     * True only when both a non-empty proxy host and a port other than -1 are found. From API 14
     * these come from the http.proxyHost and http.proxyPort system properties, and before that
     * from android.net.Proxy.
     */
    public static boolean isProxyEnabled(Context context) {
        boolean proxyEnabled;
        try {
            boolean isIceCreamSandwich = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
            String proxyHost;
            int proxyPort;
            if (isIceCreamSandwich) {
                proxyHost = System.getProperty("http.proxyHost");
                String portstr = System.getProperty("http.proxyPort");
                // A missing port property becomes -1, which reads as no proxy. A non-numeric port
                // throws, and the catch returns false.
                proxyPort = Integer.parseInt(portstr != null ? portstr : "-1");
            } else {
                proxyHost = android.net.Proxy.getHost(context);
                proxyPort = android.net.Proxy.getPort(context);
            }
            proxyEnabled = !TextUtils.isEmpty(proxyHost) && proxyPort != -1;
        } catch (Exception e) {
            proxyEnabled = false;
        }
        return proxyEnabled;
    }

    /**
     * Reports a video-conversion event once per URL, using a stored string that holds encoded URL
     * keys joined together and a substring containment test. Only the error branches add a key, so
     * after a URL's first failure, later "m3u8_use" and error events for it are skipped and
     * "m3u8_converted" is reported as "m3u8_TsError_converted".
     */
    public static void reportM3u8Event(Context context, String event, String url) {
        String savedVideoKeys = AppPrefs.getM3u8VideoKey(context);
        String videoKey = AutoReadDialog.encode(url);
        if (event.equals("m3u8_use")) {
            if (!savedVideoKeys.contains(videoKey)) {
                String msg = "开始转换videoKey：" + videoKey;
                ErrorReporter.report(context, event);
            }
        } else if (event.equals("m3u8_converted")) {
            if (!savedVideoKeys.contains(videoKey)) {
                String msg = "转换完成：" + videoKey;
                ErrorReporter.report(context, event);
            } else {
                String msg = "ts错误转换完成：" + videoKey;
                ErrorReporter.report(context, "m3u8_TsError_converted");
            }
        } else if (event.equals("m3u8_Errored")) {
            if (!savedVideoKeys.contains(videoKey)) {
                String msg = "转换失败：" + videoKey;
                ErrorReporter.report(context, event);

                // The key is saved before the network report is sent, so the report is attempted
                // only once per URL even if the send fails.
                AppPrefs.saveM3u8VideoKey(context, savedVideoKeys + videoKey);
                try {
                    // The URL is sent percent-encoded in UTF-8 after the tracking URL that
                    // SearchTracker.buildUrl builds.
                    String reportUrl = SearchTracker.buildUrl(context, "m3u8_convertErrored") +
                            "&url=" + URLEncoder.encode(url, "utf-8");
                    HttpClient2.sendRequest(context, reportUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Any event name other than the three tested above is handled as a second error kind.
            // It saves the key and sends the same convertErrored report.
            if (!savedVideoKeys.contains(videoKey)) {
                String msg = "ts缺失错误：" + videoKey;
                ErrorReporter.report(context, event);

                AppPrefs.saveM3u8VideoKey(context, savedVideoKeys + videoKey);
                try {
                    String reportUrl = SearchTracker.buildUrl(context, "m3u8_convertErrored") +
                            "&url=" + URLEncoder.encode(url, "utf-8");
                    HttpClient2.sendRequest(context, reportUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A null stored value means the IMEI was never read. The first read stores its result, "" when
     * unavailable, so the telephony lookup runs at most once while the stored value exists.
     */
    @SuppressLint("MissingPermission")
    public static String getImei(Context context) {
        String str = ConfigPrefs.getLocalImei(context);
        if (str == null) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                str = tm.getDeviceId();
            } catch (Exception ignored) {
            }
            if (str == null) {
                str = "";
            }
            ConfigPrefs.setLocalImei(context, str);
        }
        return str;
    }

    /**
     * Same read-once caching as getImei: the first result, or "" on failure, is stored and then
     * always returned.
     */
    public static String getAndroidId(Context context) {
        String str = ConfigPrefs.getLocalAndroid(context);
        if (str == null) {
            try {
                str = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            } catch (Exception ignored) {
            }
            if (str == null) {
                str = "";
            }
            ConfigPrefs.setLocalAndroid(context, str);
        }
        return str;
    }

    /**
     * Reads the address once and caches it, "" when unavailable. Below API 23 it asks the Wi-Fi
     * manager, and from API 23 on it reads the hardware address of the wlan0 interface.
     */
    public static String getMacAddressCached(Context context) {
        String str = ConfigPrefs.getLocalMacAddress(context);
        if (str == null) {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                str = getWifiMac(context);
            else
                str = getWlanMac();
            if (str == null) {
                str = "";
            }
            ConfigPrefs.setLocalMacAddress(context, str);
        }
        return str;
    }

    private static String getWlanMac() {
        String retval = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Only the interface named wlan0, compared ignoring case, is used. If it is
                // missing, the loop ends and "" is returned.
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                // %02X on a byte formats its unsigned value, and the trailing colon is removed
                // afterwards: bytes {0x02, 0xAB} give "02:AB:" and then "02:AB".
                for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return !TextUtils.isEmpty(buf.toString()) ? buf.toString() : retval;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retval;
    }

    /**
     * Returns the connection info's MAC address when it is non-empty, and "" otherwise or on any
     * exception.
     */
    private static String getWifiMac(Context context) {
        String macAddress = "";
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (!TextUtils.isEmpty(manager.getConnectionInfo().getMacAddress())) {
                macAddress = manager.getConnectionInfo().getMacAddress();
            }
        } catch (Exception e) {
            e.printStackTrace();
            macAddress = "";
        }
        return macAddress;

    }

    /**
     * Returns the stored device ID when there is one. Otherwise it picks the first non-empty value
     * from OAID, IMEI, Android ID and MAC, prefixes the package name, encodes the result with
     * AutoReadDialog.encode and stores it, so later calls return the same ID even if those
     * identifiers change.
     */
    @SuppressLint("MissingPermission")
    public static String getDeviceId(Context context) {
        String str = AppPrefs.getDeviceId(context);
        if (!TextUtils.isEmpty(str)) {
            return str;
        }
        String oaid = AppPrefs.getDeviceOaid(context);
        String imei = WebUtils.getImei(context);
        String androidId = WebUtils.getAndroidId(context);
        String macAddress = WebUtils.getMacAddressCached(context);
        // All three fallback identifiers are fetched, and so cached, before this choice, even when
        // an OAID is already present.
        if (TextUtils.isEmpty(oaid)) {
            if (!TextUtils.isEmpty(imei))
                oaid = imei;
            else if (!TextUtils.isEmpty(androidId)) {
                oaid = androidId;
            } else if (!TextUtils.isEmpty(macAddress)) {
                oaid = macAddress;
            } else {
                oaid = "";
            }
        }
        // When every identifier is empty, only the package name is encoded, so all such devices
        // share one ID for this package.
        str = AutoReadDialog.encode(context.getPackageName() + oaid);
        AppPrefs.saveDeviceId(context, str);
        return str;
    }

    /**
     * Returns false at once when ads are disabled by name or the stored review state is "1".
     * Otherwise it returns true when the current city is empty or does not match the stored city
     * pattern. Any exception, including a bad pattern, gives false.
     */
    public static boolean shouldPromptRating(Context ctx) {
        if (!ConfigPrefs.isNameShowAd(ctx)) {
            return false;
        }
        try {
            boolean isReview = !ConfigPrefs.getReviewState(ctx, "").equals("1");
            if (isReview) {
                String currentCity = ConfigPrefs.getCurrentCity(ctx);
                if (!currentCity.equals("")) {
                    String noLocationCities = ConfigPrefs.getNoLocationCities(ctx);
                    Pattern cityPattern = Pattern.compile("(" + noLocationCities + ")");
                    Matcher cityMatcher = cityPattern.matcher(currentCity);
                    //判断是不是一线城市，不是一线城市才审核
                    isReview = !cityMatcher.find();
                }
            }
            return isReview;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Extracts the fallback URL from an intent-style URL. The text after the 23-character
     * parameter name is URL-decoded, a trailing ";end" is removed (case-insensitive) and the
     * result is kept only if it starts with "http" in any case, so anything else gives "".
     */
    public static String getBrowserFallbackUrl(String url) {
        String result = "";
        try {
            if (url.contains("S.browser_fallback_url=")) {
                int index = url.indexOf("S.browser_fallback_url=");
                result = url.substring(index + 23);
                result = URLDecoder.decode(result, "UTF-8");
                if (result.toLowerCase().endsWith(";end")) {
                    result = result.substring(0, result.length() - 4);
                }
                result = result.toLowerCase().startsWith("http") ? result : "";
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Copies each key of the server JSON into its preference, with no validation. Missing string
     * keys are stored as "", so an absent key clears the old value instead of keeping it.
     */
    public static void saveConfig(Context context, JSONObject jsonObject) {
        AppPrefs.saveGxbVersion(context, jsonObject.optString("gxbversion"));
        AppPrefs.saveNovelTranscodeRegexExt(context, jsonObject.optString("noveltranscoderegexext"));
        AppPrefs.saveNovelTranscodeAdConfig(context, jsonObject.optString("noveltranscodeadconfig"));

        AppPrefs.saveSplashAdConfig(context, jsonObject.optString("splashconfig"));
        AppPrefs.saveSplashAdConfig2(context, jsonObject.optString("splashconfig2"));
        AppPrefs.saveSplashAdConfig3(context, jsonObject.optString("splashconfig3"));
        AppPrefs.saveSplashAdConfig4(context, jsonObject.optString("splashconfig4"));

        AppPrefs.saveMessageAdConfig(context, jsonObject.optString("messageconfig"));
        AppPrefs.saveNewsIsShowConfig(context, jsonObject.optString("newsconfig"));
        AppPrefs.saveNewsMessageAdConfig(context, jsonObject.optString("newsmessageconfig"));
        AppPrefs.saveShareAppTextConfig(context, jsonObject.optString("shareapptext"));
        AppPrefs.saveFeedbackUrl(context, jsonObject.optString("feedbackurl"));
        AppPrefs.saveRewardAdConfig(context, jsonObject.optString("rewardadconfig"));

        AppPrefs.saveMiniProgramConfig(context, jsonObject.optString("miniprogramconfig"));
        AppPrefs.saveHwCommentRule(context, jsonObject.optString("commentrule"));
        AppPrefs.saveRecordUserAction(context, jsonObject.optString("recorduseraction"));
        AdLoader.setUserActionConfig(context, jsonObject.optString("useractionconfig"));
        // Missing integer keys take the defaults given here: 5 for the interval, and 1, stored as
        // true, for userPayLogin.
        AppPrefs.saveSplash2Interval(context, jsonObject.optInt("splash2Interval", 5));
        AppPrefs.saveInjectYljs(context, jsonObject.optString("injectyljs"));
        AppPrefs.saveKeywordFilterConfig(context, jsonObject.optString("baidusearchkeywordfilter"));
        AppPrefs.saveAvideoDwhiteDomain(context, jsonObject.optString("whitedomain"));

        AppPrefs.savescc(context, jsonObject.optString("scc"));
        AppPrefs.saveNovelAndVideoAdConfig(context, jsonObject.optString("novelandvideoadconfig"));

        AppPrefs.saveUserPayLogin(context, jsonObject.optInt("userPayLogin", 1) == 1);
    }

    // 网址解码
    public static String unescapeUrl(String url) {
        // Decodes both %XX (two hex digits) and %uXXXX (four hex digits) escapes. Any other text,
        // a '%' without its hex digits included, is copied unchanged.
        StringBuffer decoded = new StringBuffer();
        decoded.ensureCapacity(url.length());
        // The index moves past each escape or plain run as it is handled, so every character is
        // copied once. For example, "a%20b%u0041%zz" decodes to "a bA%zz".
        for (int i = 0; i < url.length(); ) {
            int percentPos = url.indexOf("%", i);
            if (percentPos == i) {
                // The %u form is tested first. When it does not fit, as in "%uZZ", the two-digit
                // test is tried on "uZ", fails, and the '%' is copied as text.
                if (url.startsWith("u", percentPos + 1) && url.length() >= percentPos + 6 && url.substring(percentPos + 2, percentPos + 6).matches("[0-9a-fA-F]{4}")) {
                    decoded.append((char) Integer.parseInt(url.substring(percentPos + 2, percentPos + 6), 16));
                    i = percentPos + 6;
                } else if (url.length() >= percentPos + 3 && url.substring(percentPos + 1, percentPos + 3).matches("[0-9a-fA-F]{2}")) {
                    decoded.append((char) Integer.parseInt(url.substring(percentPos + 1, percentPos + 3), 16));
                    i = percentPos + 3;
                } else {
                    decoded.append('%');
                    i = percentPos + 1;
                }
            } else {
                // With no more '%' the rest is copied in one piece. Otherwise the text up to the
                // next '%' is copied, and the next pass handles the escape there.
                if (percentPos == -1) {
                    decoded.append(url.substring(i));
                    break;
                } else {
                    decoded.append(url.substring(i, percentPos));
                    i = percentPos;
                }
            }
        }
        return decoded.toString();
    }

    /**
     * Returns "" for null. Only the first matching branch applies: a fixed URL prefix is swapped
     * for a stored override when one is set, a URL ending in "deviceid=" gets the device ID
     * appended, flagged devices have two search-parameter values blanked, and a bare search host
     * is replaced by a stored URL, defaulting to the input.
     */
    public static String rewriteUrl(Context context, String url) {
        if (url == null) {
            return "";
        }
        String s = url;
        if (url.startsWith("https://ai.m.taobao.com/")) {
            String taobaoUrl = AppPrefs.getStringPref(context, "spitaobaourl", "");
            s = taobaoUrl.equals("") ? s : taobaoUrl;
        } else if (s.endsWith("deviceid=")) {
            s += WebUtils.getDeviceId(context);
        } else if (AppPrefs.isWyBlack(context) || AppPrefs.getDeviceStateCode(context).equals("1")) {
            // 去掉搜索链接中的来源参数值
            String baiduMobileReg = "://m.baidu.com([\\s\\S]*?)from=([\\s\\S]*?)($|&|/)";
            // Group 2 is the lazily matched value of the first from= after the host. For
            // "...from=abc&x=1" the value is "abc".
            Matcher baiduMatcher = Pattern.compile(baiduMobileReg, Pattern.CASE_INSENSITIVE).matcher(s);
            if (baiduMatcher.find()) {
                String value = baiduMatcher.group(2);
                if (!TextUtils.isEmpty(value)) {
                    // String.replace blanks every occurrence of "=abc" in the URL, not just the
                    // matched one, and returns at once without running the second pattern. An
                    // empty value falls through.
                    return s.replace("=" + value, "=");
                }
            }

            // Second pattern: the value after pid= or bid= is taken from group 3 and blanked in
            // the same way.
            String sogouReg = "://wap.sogou.com([\\s\\S]*?)(p|b)id=([\\s\\S]*?)($|&)";
            Matcher sogouMatcher = Pattern.compile(sogouReg, Pattern.CASE_INSENSITIVE).matcher(s);
            if (sogouMatcher.find()) {
                String value = sogouMatcher.group(3);
                if (!TextUtils.isEmpty(value)) {
                    return s.replace("=" + value, "=");
                }
            }
        } else if (s.endsWith("baidu.com") || s.endsWith("baidu.com/")) {
            s = AppPrefs.getStringPref(context, "baidusearchurl", s);
        }
        return s;
    }

    /**
     * Built-in host suffixes for isVideoSiteUrl. Matching is by suffix, so "baidu.com" also
     * matches any host that ends in those characters.
     */
    public static String videoDomains = "baidu.com,youku.com,iqiyi.com,bilibili.com,sohu.com," +
            "qq.com,mgtv.com,cntv.cn,cctv.com,.le.com,pptv.com,baofeng.com";

    /**
     * Matches by host suffix against the built-in list plus the stored extra domains, which are
     * read anew on each call.
     */
    public static boolean isVideoSiteUrl(Context context, String url) {
        String host = WebUtils.getHost(url);
        // split(",+") treats runs of commas as one separator and drops trailing empty strings, so
        // an empty stored list adds no empty entry, which would otherwise match every host.
        final String[] videoSites = (videoDomains + "," + AppPrefs.getAvideoDwhiteDomain(context)).split(",+");
        for (final String videoSite : videoSites) {
            if (host.endsWith(videoSite)) {
                return true;
            }
        }
        return false;
    }

    public static String getHost(String url) {
        try {
            return url.replaceAll("(?i)http(|s)://", "").split("/")[0];
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Resolves the application's label resource to a string. It returns null when the package
     * lookup fails.
     */
    public static String getAppLabel(Context context) {
        String result = null;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            result = context.getResources().getString(labelRes);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Takes the file name from Content-Disposition when it has a usable one, otherwise from the
     * URL path, and then URL-decodes it. For 'attachment; filename="report.pdf"' the regex
     * captures "report.pdf" with its quotes, which are then removed.
     */
    public static String getFileName(String url, String contentDisposition) {
        String fileName = "";
        if (!TextUtils.isEmpty(contentDisposition) && contentDisposition.toLowerCase().contains("filename=")) {
            try {
                Pattern p = Pattern.compile("filename=([^;]*)(;|$)", Pattern.CASE_INSENSITIVE);
                Matcher m = p.matcher(contentDisposition);
                if (m.find()) {
                    fileName = m.group(1).trim().replaceAll("\"|'", "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The header name is dropped if containsSpecialChar flags it. The URL fallback keeps the
        // text after the last '/' and before the last '?', so ".../b%20c.zip?x=1" gives
        // "b%20c.zip".
        if (TextUtils.isEmpty(fileName) || WebUtils.containsSpecialChar(fileName)) {
            try {
                int pos = url.lastIndexOf("/");
                fileName = url.substring(pos + 1);
                if (fileName.contains("?")) {
                    pos = fileName.lastIndexOf("?");
                    fileName = fileName.substring(0, pos);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            // Decodes as UTF-8 first and falls back to GBK only when the UTF-8 result still has
            // flagged characters, for example replacement characters from bytes that are not valid
            // UTF-8.
            String utf8 = URLDecoder.decode(fileName, "UTF-8");
            if (WebUtils.containsSpecialChar(utf8))
                utf8 = URLDecoder.decode(fileName, "GBK");
            fileName = utf8;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileName;
    }

    /**
     * After removing whitespace and punctuation, true when any remaining character is neither a
     * letter or digit nor in the CJK ideograph range. "报告 v2.pdf" gives false, while "a+b" gives
     * true because '+' is a math symbol, not punctuation.
     */
    public static boolean containsSpecialChar(String str) {
        try {
            // Every alternative can match empty, but replaceAll still removes each whitespace run
            // it meets, so this step deletes all whitespace.
            Pattern p = Pattern.compile("\\s*|\t*|\r*|\n*");
            Matcher m = p.matcher(str);
            str = m.replaceAll("");
            str = str.replaceAll("\\p{P}", "").trim();
            char[] charArr = str != null ? str.toCharArray() : null;
            int len = charArr != null ? charArr.length : 0;
            for (int i = 0; i < len; i++) {
                if (!Character.isLetterOrDigit(charArr[i]) && !("" + charArr[i]).matches("[\u4e00-\u9fa5]+"))
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Returns the start of the nth match, counting from 1, or -1 when there are fewer matches.
     */
    public static int findNthMatchStart(String inputText, String regex, int nth) {
        Pattern pt = Pattern.compile(regex);
        Matcher mc = pt.matcher(inputText);
        int index = 0;
        // Stops at the nth find, so mc.start() refers to that match. For "a1b2c3" with regex "\\d"
        // and nth 2, the result is 3.
        while (mc.find()) {
            index++;
            if (index == nth) {
                break;
            }
        }
        return index == nth ? mc.start() : -1;
    }

    /**
     * Same as the three-argument form with an empty value.
     */
    public static void reportEvent(Context context, String event) {
        reportEvent(context, event, "");
    }

    /**
     * Compares the channel meta-data with the single value tested here. Any failure, including
     * missing meta-data or a missing key (null.equals throws), returns true.
     */
    public static boolean isHuaweiChannel(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String channel = ai.metaData.getString("UMENG_CHANNEL");
            return channel.equals("huawei");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * True when either the GPS provider or the network provider is enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsProviderEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkProviderEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return isGpsProviderEnabled || isNetworkProviderEnabled;
    }

    /**
     * Tries a plain start first. On failure it adds FLAG_ACTIVITY_NEW_TASK, which a non-Activity
     * context needs, to the caller's own intent object and tries once more, logging a second
     * failure.
     */
    public static void startActivitySafely(Context caller, Intent intent) {
        try {
            caller.startActivity(intent);
        } catch (Exception e) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                caller.startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Takes 1-based position pairs and swaps each pair in turn, so the order of pairs matters,
     * then decodes with StringCodec. Only IOException is turned into "".
     */
    private static String descramble(String text, int... pos) {
        try {
            for (int i = 0; i < pos.length; i = i + 2) {
                text = swapChars(text, pos[i] - 1, pos[i + 1] - 1);
            }
            return new String(StringCodec.decode(text));
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Requires i < k with both in range. For example, swapChars("abcdef", 1, 4) gives "aecdbf".
     */
    private static String swapChars(String text, int i, int k) {
        char ci = text.charAt(i);
        char ck = text.charAt(k);
        return text.substring(0, i) + ck + text.substring(i + 1, k) + ci + text.substring(k + 1);
    }

    /**
     * Applies two descramble passes in a fixed order with fixed pairs. The highest position is 20,
     * so input must be at least 20 characters long. Null or empty input gives "".
     */
    public static String decodeString(String text) {
        if (text == null || text.length() == 0) return "";
        text = WebUtils.descramble(text, 9, 12, 7, 17, 18, 20);
        text = WebUtils.descramble(text, 1, 8, 3, 5, 4, 13);
        return text;
    }

    /**
     * Two short aliases are mapped to full package names first, and any other value is treated as
     * a package name. Installed means getPackageInfo succeeds.
     */
    public static boolean isAppInstalled(Context context, String uri) {
        if (uri.equals("wx")) {
            uri = "com.tencent.mm";
        } else if (uri.equals("qq")) {
            uri = "com.tencent.mobileqq";
        }
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(uri, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    /**
     * The whole trimmed text must match. The scheme is optional, and the host part is lowercase
     * only, so uppercase hosts fail.
     */
    public static boolean isUrl(String text) {
        return Pattern.compile("(((https|http)?://)?([a-z0-9]+[.])|(www.))" + "\\w+[.|\\/]" + "([a-z0-9]{0,})?[[.]([a-z0-9]{0,})]+((/[\\S&&[^,;\u4e00-\u9fa5]]+)+)?" + "([.][a-z0-9]{0,}+|/?)")
                .matcher(text.trim()).matches();
    }

    /**
     * Logging is allowed only on restricted devices, and only for URLs that start with logUrl.
     */
    public static boolean shouldLog(Context context, String url) {
        if (isRestrictedDevice(context)) {
            return url.startsWith(logUrl);
        }
        return false;
    }

    /**
     * Checks for DIR_NAME and then a package-named folder at the root of primary external storage.
     */
    public static boolean hasExternalStorageFile(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + DensityUtils.DIR_NAME +
                File.separator + context.getPackageName());
        return dir.exists();
    }

    /**
     * Streams the file through MD5 in 1024-byte chunks and returns the digest as hex. A path that
     * is not a regular file, or any read error, returns "".
     */
    public static String getFileMd5(File dFile) {
        if (!dFile.isFile()) {
            return "";
        }
        MessageDigest digest;
        FileInputStream in;
        byte[] buffer = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(dFile);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        BigInteger bigInt = new BigInteger(1, digest.digest());
        return bigInt.toString(16);
    }

    /**
     * A fixed desktop agent string followed by ";pcua" and the same package-segment and version
     * suffix that getHuaweiUserAgent builds, or nothing extra when the lookup fails.
     */
    public static String getPcUserAgent(Context context) {
        String info = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            String packageName = context.getPackageName();
            packageName = packageName.substring(packageName.lastIndexOf(".") + 1);
            info = ";haowangzhi;" + packageName + " " + versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/83.0.4103.116 Safari/537.36;pcua" + info;
    }

    /**
     * Shares an existing file through a chooser and does nothing if the file is missing. The MIME
     * type comes from path while the content comes from filePath, so the two arguments can differ.
     */
    public static void shareFile(Context context, String path, String filePath, String title) {
        File file = new File(filePath);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(getMimeType(path));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName()
                        + ".fileprovider", file);
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
            }
            startActivitySafely(context, Intent.createChooser(intent, "Share File"));
        }
    }

    /**
     * Works on API 21 and above. The night setting is read from the default shared preferences
     * under "browser_model", and "night" overrides the theme with a fixed color and light icons.
     */
    public static void applyStatusBarStyle(Activity activity, int theme) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String isNight = PreferenceManager.getDefaultSharedPreferences(activity).getString("browser_model", "day");
            if (isNight.equals("night")) {
                int color = 0xff0f1217;
                StatusBarLightMode.setStatusBarColorAndDark(activity, color, false);
            } else {
                int color = getThemeColor(theme, activity);
                // Dark status-bar icons are requested for every theme except 1 and 3, which use
                // the darker colors from getThemeColor.
                StatusBarLightMode.setStatusBarColorAndDark(activity, color, theme != 3 && theme != 1);
            }
        }
    }

    /**
     * Theme 1 uses a fixed ARGB constant, theme 2 the main_back color, theme 3 the black color,
     * and any other value white.
     */
    private static int getThemeColor(int theme, Activity activity) {
        int color = theme == 1 ? 0xff11141a : 0xffffffff;
        color = theme == 2 ? activity.getResources().getColor(R.color.main_back) : color;
        color = theme == 3 ? activity.getResources().getColor(R.color.black) : color;
        return color;
    }

    /**
     * Sets the window brightness override. The context must be an Activity, and anything else
     * throws ClassCastException, which is caught.
     */
    public static void setScreenBrightness(Context ctx, int brightness) {
        try {
            Activity activity = (Activity) ctx;
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // A negative screenBrightness tells the window to follow the system brightness again.
            if (brightness == -1)
                lp.screenBrightness = -1f;
            else {
                // Values of zero or less are raised to 1 so the screen is never set fully dark.
                // The value is then scaled by 255, so 128 gives about 0.502 and 255 gives 1.0.
                if (brightness <= 0) {
                    brightness = 1;
                }
                lp.screenBrightness = (brightness / 255f);
            }
            window.setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
