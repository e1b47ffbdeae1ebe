/*
 * Builds a settings request from the package, version, install channel, stored timestamps, review
 * state and device details, sends it, and applies the JSON reply. applyConfig spreads the reply
 * across several stores: search URLs go to SettingsStore, position-1 sites to the shared database,
 * position-2 sites to the in-memory entry list, shortcut URLs and flags to ConfigPrefs, and block
 * rules to the video database. When the reply carries a nonzero timestamp, it then downloads and
 * unzips a resource bundle. The static appVersion is set by fetchConfig and read by applyConfig,
 * so a reply applied before any fetch marks the review state against an empty version.
 */
package com.tormetra.ebrowser.utils;

import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.config.SettingsStore;
import com.tormetra.ebrowser.database.BlockUrlRules;
import com.tormetra.ebrowser.database.DatabaseHelper;
import com.tormetra.ebrowser.database.DatabaseManager;
import com.tormetra.ebrowser.entity.BookItem;
import com.tormetra.ebrowser.webViewVideo.WebVideoDao;
import com.tormetra.ebrowser.webViewVideo.database.VideoDbManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerConfigLoader {

    /**
     * Version name captured by fetchConfig; it stays empty until then and keys the review state
     * written in applyConfig.
     */
    private static String appVersion = "";

    public static void fetchConfig(final android.content.Context context) {
        // Preferences are prepared before any of the settings reads below.
        SettingsStore.getInstance().ensurePreferences(context);
        String packageName = context.getPackageName();
        try {
            // The same version name goes into the query and into the review-state lookup, so both
            // refer to the installed build.
            appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            String channelName = context.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                    .metaData.getString("UMENG_CHANNEL");
            // Falls back to a fixed channel when the manifest meta-data has no value for that key.
            if (channelName == null) channelName = "360";

            // updatetime (0 on first run) and the block-URL timestamp are the markers applyConfig
            // later overwrites from the reply, so each request reports what the client last
            // received.
            String url = "/websites/AppSettings.ashx?type=2&PackageName=" + packageName
                    + "&Version=" + appVersion
                    + "&Channel=" + channelName
                    + "&timestamp=" + context.getSharedPreferences("config", 0).getLong("updatetime", 0)
                    + "&blockurltime=" + com.tormetra.publiccode.util.AppPrefs.getBlockUrlTimestamp(context)
                    + "&restate=" + ConfigPrefs.getReviewState(context, appVersion)
                    + "&device=" + com.tormetra.publiccode.util.WebUtils.getDeviceId(context)
                    + ActivityUtils.getDeviceParam(context);

            // The user agent contains spaces and symbols, so it is URL-encoded as UTF-8 to keep
            // the query string intact.
            url += "&useragent=" + URLEncoder.encode(
                    com.tormetra.publiccode.util.WebUtils.getHuaweiUserAgent(context), "UTF-8");

            DatabaseHelper dbHelper = new DatabaseHelper(context);
            // With the site database present, the stored list versions are sent, e.g.
            // "&positioninfo=1|3,2|5"; without it both versions are empty and the suggestion MD5
            // is cleared, so no stored marker claims to be current.
            if (dbHelper.dbFileExists()) {
                url += "&positioninfo=1|" + ConfigPrefs.getStringOrEmpty(context, "position1version")
                        + ",2|" + ConfigPrefs.getStringOrEmpty(context, "position2version");
            } else {
                url += "&positioninfo=1|,2|";
                ConfigPrefs.setSugMd5(context, "");
            }

            // The reply arrives in a callback and is parsed there; parse and apply failures are
            // caught so they never reach requestUrl.
            ActivityUtils.requestUrl(url, new ResultCallback() {
                @Override
                public void onResult(Object response) {
                    try {
                        applyConfig(context, response.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the in-memory home entries from parallel arrays indexed together, with the title
     * array's length driving the loop; the url, img, key and siteid values are stored in the
     * summary, status, cover and author fields as they stand.
     */
    private static void applyPosition2Sites(JSONObject position2Json) {
        try {
            // The list is emptied before the "title" check, so a block without titles leaves it
            // empty and the version unchanged.
            BrowserApplication.entryList.clear();
            if (position2Json.has("title")) {
                JSONArray title = position2Json.optJSONArray("title");
                JSONArray url = position2Json.optJSONArray("url");
                JSONArray img = position2Json.optJSONArray("img");
                JSONArray key = position2Json.optJSONArray("key");
                JSONArray author = position2Json.optJSONArray("siteid");

                for (int i = 0; i < title.length(); i++) {
                    BookItem item = new BookItem();
                    item.setTitle(title.optString(i));
                    item.setSummary(url.optString(i));
                    item.setStatus(img.optString(i));
                    item.setCover(key.optString(i));
                    // Colours cycle by index modulo 6, e.g. item 7 takes tagColors[1].
                    item.setLastChapter(BrowserApplication.tagColors[i % 6]);
                    item.setAuthor(author.optString(i));
                    BrowserApplication.entryList.add(item);
                }

                // The version is saved only after every item is added, so the next request reports
                // it only for a completed list.
                String version = position2Json.optJSONArray("version").optString(0);
                ConfigPrefs.putStringValue(BrowserApplication.appContext, "position2version", version);
                // syncHandler is signalled with what 100 after both the list and its version are
                // updated.
                BrowserApplication.syncHandler.sendEmptyMessage(100);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one position's site list into the shared database and records its version under
     * "position<N>version", e.g. "position1version" for position 1, which fetchConfig reads back.
     * When the key or "title" is missing or the database is not open, it returns without touching
     * the stored version, so the next request still reports the old one.
     */
    private static void applyPositionSites(JSONObject json, String key, int position) {
        if (json.has(key)) {
            SQLiteDatabase db = DatabaseManager.getInstance().getDatabase();
            if (db == null) return;
            BlockUrlRules dbHelper = new BlockUrlRules(db, BrowserApplication.appContext);
            JSONObject positionJson = json.optJSONObject(key);
            if (positionJson.has("title")) {
                dbHelper.setPosition(position);
                JSONArray title = positionJson.optJSONArray("title");
                JSONArray url = positionJson.optJSONArray("url");
                // Images are optional, and null is passed to saveSites when the block has none.
                JSONArray img = positionJson.has("img") ? positionJson.optJSONArray("img") : null;
                dbHelper.saveSites(title, url, img, position, positionJson.optJSONArray("siteid"));
                String version = positionJson.optJSONArray("version").optString(0);
                ConfigPrefs.putStringValue(BrowserApplication.appContext,
                        "position" + position + "version", version);
            }
        }
    }

    public static void applyConfig(final android.content.Context context, String configStr) {
        try {
            // Each step below writes to its own store; an exception ends the method, and values
            // already written remain.
            JSONObject json = new JSONObject(configStr);

            String baiduSearchUrl = json.optString("baidusearchurl");
            SettingsStore.getInstance().setBaiduSearchUrl(context, baiduSearchUrl);
            String sogouSearchUrl = json.optString("sogousearchurl");
            SettingsStore.getInstance().setSogouSearchUrl(context, sogouSearchUrl);

            // If the user has never chosen an engine, the server default is used. Otherwise the
            // chosen engine is kept and only its URL is refreshed from the matching server value;
            // any other custom URL is left alone.
            if (!SettingsStore.getInstance().hasChangedSearchEngine(context)) {
                String defaultSearchUrl = json.optString("defaultsearchurl");
                SettingsStore.getInstance().setSearchUrl(context, defaultSearchUrl);
            } else {
                if (SettingsStore.getInstance().getSearchUrl(context).contains("baidu.com")) {
                    SettingsStore.getInstance().setSearchUrl(context, baiduSearchUrl);
                } else if (SettingsStore.getInstance().getSearchUrl(context).contains("sogou.com")) {
                    SettingsStore.getInstance().setSearchUrl(context, sogouSearchUrl);
                }
            }

            if (json.has("gamedomain"))
                SettingsStore.getInstance().saveKeyValue("gamedomain", json.getString("gamedomain"));
            if (json.has("bookdomain"))
                SettingsStore.getInstance().saveKeyValue("bookdomain", json.getString("bookdomain"));
            if (json.has("opgirlotherurl"))
                SettingsStore.getInstance().saveKeyValue("opgirlotherurl", json.getString("opgirlotherurl"));
            if (json.has("bdfilmurl"))
                SettingsStore.getInstance().saveKeyValue("bdfilmurl", json.getString("bdfilmurl"));

            applyPositionSites(json, "position1data", 1);

            if (json.has("position2data")) {
                applyPosition2Sites(json.optJSONObject("position2data"));
            }

            // The presence of the key alone marks the current appVersion as reviewed.
            if (json.has("restate")) {
                ConfigPrefs.setReviewed(context, appVersion);
            }

            // Caret-separated list of shortcut URLs
            String bigImgSp = json.optString("bigimgsp",
                    "https://ai.m.taobao.com/index.html?pid=YOUR_TAOBAO_PID^"
                    + "http://c.duomai.com/track.php?site_id=YOUR_SITE_ID&aid=YOUR_AID&euid=&t=http%3A%2F%2Fm.jd.com%2F^"
                    + "http://wap.gamersky.com/news/^"
                    + "https://toutiao.eastday.com/?qid=YOUR_QID");
            // "^" is a regex anchor, so it is escaped for split; indexes 0 to 3 are read
            // unconditionally, and the fifth entry is optional.
            String[] bigImgSpArray = bigImgSp.split("\\^");
            ConfigPrefs.putStringValue(context, "spitaobaourl", bigImgSpArray[0]);
            ConfigPrefs.putStringValue(context, "spjingdongurl", bigImgSpArray[1]);
            ConfigPrefs.putStringValue(context, "spgameurl", bigImgSpArray[2]);
            ConfigPrefs.putStringValue(context, "spnewsurl", bigImgSpArray[3]);
            if (bigImgSpArray.length > 4) {
                ConfigPrefs.putStringValue(context, "spbookurl", bigImgSpArray[4]);
            }

            ConfigPrefs.putStringValue(context, "spReadNovelPopup", json.optString("readnovelpopup"));
            ConfigPrefs.setNoLocation(context,
                    DisplayUtils.parseLocation(json.optString("spnolocation")));

            com.tormetra.publiccode.util.WebUtils.saveConfig(context, json);

            // finishActivities runs when the stored state is not reviewed, after settings are
            // saved but before block rules and the bundle.
            if (!ConfigPrefs.isReviewed(context)) {
                ActivityUtils.finishActivities(context);
            }

            // Block rules are applied before the timestamp check, so they are updated even when no
            // bundle is sent.
            applyBlockUrls(context, json);

            // A timestamp of "0" means no new bundle; a missing key throws and ends the method
            // through the outer catch.
            if ("0".equals(json.getString("timestamp"))) {
                return;
            }

            // Download and unpack the resource bundle for the new timestamp
            String zipPath = context.getFilesDir() + "/hwz.zip";
            // Any earlier archive is removed before the new download is written.
            File zipFile = new File(zipPath);
            if (zipFile.exists()) {
                zipFile.delete();
            }

            try {
                // Copies in 1 KB chunks; try-with-resources closes both streams even if the copy
                // fails, before the length check below.
                try (InputStream is = new URL(json.getString("url")).openConnection().getInputStream();
                     OutputStream fos = new FileOutputStream(zipPath)) {
                    byte[] buf = new byte[1024];
                    int count;
                    while ((count = is.read(buf)) != -1) {
                        fos.write(buf, 0, count);
                    }
                }

                // An empty archive is skipped and updatetime stays old, so the next request asks
                // again. updatetime is written right after the unzip call, not inside its
                // callback, whereas markDataReady waits for that callback.
                if (zipFile.length() > 0) {
                    StorageUtils.unzip(zipFile, context.getFilesDir() + "/", new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            AppPrefs.markDataReady(context, true);
                        }
                    });
                    context.getSharedPreferences("config", 0).edit()
                            .putLong("updatetime", json.getLong("timestamp")).apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Logger.e("WebViewUtil", e.toString());
        }
    }

    /**
     * Saves the block-URL timestamp first (0 when absent), and opens the video database only when
     * the reply has additions or removals. Additions are saved before the removal by unblockid,
     * and a closed database skips both while the new timestamp is already stored.
     */
    public static void applyBlockUrls(android.content.Context context, JSONObject json) {
        try {
            com.tormetra.publiccode.util.AppPrefs.saveBlockUrlTimestamp(context,
                    json.optLong("blockurltime", 0));

            if (json.has("blockurl") || json.has("unblockid")) {
                SQLiteDatabase db = VideoDbManager.getInstance().getDatabase();
                if (db == null) return;
                WebVideoDao dao = new WebVideoDao(db, BrowserApplication.getInstance());

                JSONArray blockUrls = json.optJSONArray("blockurl");
                if (blockUrls != null) {
                    dao.saveBlockUrls(blockUrls);
                }

                String unblockId = json.optString("unblockid");
                if (!TextUtils.isEmpty(unblockId)) {
                    dao.deleteBlockUrls(unblockId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
