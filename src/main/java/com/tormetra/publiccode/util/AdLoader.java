/*
 * Static entry point to the ad module. A single HitDao over HitDbManager's database is cached and
 * shared by recordAction, setUserActionConfig and HitLogReporter. load rebuilds it after the
 * database moved, while getHitDao creates it lazily. showSplashAd hands the request to the ad SDK
 * and only reports failures back.
 */
package com.tormetra.publiccode.util;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdSdk;

import com.tormetra.publiccode.dao.HitDao;
import com.tormetra.publiccode.dao.HitDbManager;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Facade of the ad module: the ad database, recorded ad actions, the server's ad settings and the
 * splash ad.
 */
public class AdLoader {

    public interface Callback {
        void onFail(String info);
    }

    private static final String TAG = "AdLoader";
    private static HitDao hitDao;

    /** Re-opens the ad database after its location changed. */
    public static synchronized void load(Activity activity) {
        SQLiteDatabase db = HitDbManager.getDatabase();
        // Unlike getHitDao, this always replaces the cached object, and clears it to null when the
        // database cannot be opened.
        hitDao = db != null ? new HitDao(db) : null;
    }

    /** The ad database's access object, or null when no ad database is available. */
    public static synchronized HitDao getHitDao(Context context) {
        // A missing database leaves the field null, so each later call retries the open.
        if (hitDao == null) {
            SQLiteDatabase db = HitDbManager.getDatabase();
            if (db != null) {
                hitDao = new HitDao(db);
            }
        }
        return hitDao;
    }

    /**
     * Asks the ad SDK for a splash ad of the given size; a failed load ends in callback.onFail, on
     * the main thread, where the SDK answers.
     */
    public static void showSplashAd(Activity activity, int width, int height, int x, Callback callback) {
        // Only the accepted image size is set on the slot; width and height are passed straight
        // through.
        AdSlot slot = new AdSlot.Builder().setImageAcceptedSize(width, height).build();
        TTAdSdk.getAdManager().createAdNative(activity).loadSplashAd(slot, (code, message) -> {
            Log.d(TAG, "开屏广告加载失败：" + message + "_" + code);
            callback.onFail(message + "_" + code);
        });
    }

    /** Records an ad action (5 = ad click) for the next hit upload. */
    public static void recordAction(Context context, int action) {
        HitDao dao = getHitDao(context);
        if (dao != null) {
            dao.insertHit(action, System.currentTimeMillis());
        }
    }

    /** Stores each name/value pair of the server's "useractionconfig" JSON object in the ad database. */
    public static void setUserActionConfig(Context context, String json) {
        HitDao dao = getHitDao(context);
        // Without a dao, or with null or empty JSON, nothing is stored.
        if (dao == null || TextUtils.isEmpty(json)) {
            return;
        }
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> names = object.keys();
            while (names.hasNext()) {
                String name = names.next();
                // optString gives each value's string form, e.g. the number 3 becomes "3" and a
                // nested object becomes its JSON text.
                dao.setConfig(name, object.optString(name));
            }
        } catch (Exception e) {
            // Malformed JSON fails in the JSONObject constructor, before any pair is stored.
            e.printStackTrace();
        }
    }
}
