/*
 * Keeps the browser's persisted settings in one private SharedPreferences file named config,
 * reached through a lazily created singleton. Each setter opens an editor, writes one key and
 * commits synchronously, and each getter returns a fixed default when the key is absent. The
 * instance takes its preferences from the application object when it is first created. Methods
 * that take a Context call ensurePreferences first, which fills the field from that context only
 * if it is still null. Besides plain values, it stores run counters, the saved app version code,
 * search URLs and the server domain that network code builds requests on.
 */
package com.tormetra.ebrowser.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.utils.ActivityUtils;

public class SettingsStore {

    /**
     * The single shared instance, created on the first getInstance call and reused after that.
     */
    private static SettingsStore instance;
    private SharedPreferences preferences;
    //白名单的key值
    private String whitelistKey = "whitelist_hwz";
    //黑名单的key值
    private String blacklistKey = "blacklist_hwz";

    /**
     * Needs BrowserApplication.getInstance() to be available, since the preferences file is opened
     * from it.
     */
    private SettingsStore(){
        if(preferences==null){
            preferences = BrowserApplication.getInstance().getSharedPreferences("config",
                    Context.MODE_PRIVATE);
        }
    }
    public static  SettingsStore getInstance(){
        if(instance==null){
            instance = new SettingsStore();
        }
        return instance;

    }
    public void ensurePreferences(Context context){
        if(preferences==null){
            preferences = context.getSharedPreferences("config",
                    Context.MODE_PRIVATE);
        }
    }
    /**
     * commit writes synchronously, so the value is stored when the call returns.
     */
    public void setSettingNumber(int number){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("settingnumber_key", number);
        editor.commit();
    }
    /**
     * Returns 0 until a number has been stored.
     */
    public int getSettingNumber(){
        return preferences.getInt("settingnumber_key", 0);
    }

    public void setMarketCommentState(int state){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("marketcomment_state", state);
        editor.commit();
    }
    public int getMarketCommentState(){
        return preferences.getInt("marketcomment_state", 0);
    }



    /**
     * Returns 0 if saveVersionCode has never stored a code.
     */
    public int getSavedVersionCode(Context context) {
        ensurePreferences(context);
       return preferences.getInt("versioncode", 0);
    }
    public long getAppRunNumber(){
        return preferences.getLong("app_run_number_key", 0);
    }

    /**
     * Stores the running package's versionCode; if the package lookup throws
     * NameNotFoundException, nothing is written and the exception is dropped.
     */
    public void saveVersionCode(Context context){
        try {
            ensurePreferences(context);
            int versionCode = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("versioncode", versionCode);
            editor.commit();
        } catch (PackageManager.NameNotFoundException e) {
        }
    }
    /**
     * Reads the current count through getAppDefNumber and stores it plus one; with the key
     * missing, the first call stores 1.
     */
    public void incrementAppDefNumber() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("app_def_number_key", getAppDefNumber()+1);
        editor.commit();
    }
    public long getAppDefNumber() {
        return preferences.getLong("app_def_number_key", 0);
    }
    //保存键值对
    public void saveKeyValue(String key,String value){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Has the same effect as saveKeyValue: it writes a string under the caller's own key in the
     * same file, so it can overwrite any key this class uses.
     */
    public void saveString(String key, String value){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }
    /**
     * Backs getAppRunNumber, which reads 0 before the first increment; after three calls it reads
     * 3.
     */
    public void incrementAppRunNumber() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("app_run_number_key", getAppRunNumber()+1);
        editor.commit();

    }

    /**
     * hasChangedSearchEngine reports false until this has stored true.
     */
    public void setHasChangedSearchEngine(Context context, boolean hasChanged){
        ensurePreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("hasChangeSearchEngine", hasChanged);
        editor.commit();
    }

    public boolean hasChangedSearchEngine(Context context){
        ensurePreferences(context);
        return preferences.getBoolean("hasChangeSearchEngine", false);
    }
    public void setSearchUrl(Context context,String searchUrl){
        ensurePreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("searchurl", searchUrl);
        editor.commit();
    }
    /**
     * The default URL ends with its query parameter, so a search term can be appended straight
     * after it.
     */
    public String getSearchUrl(Context context){
        ensurePreferences(context);
        return preferences.getString("searchurl", "https://m.baidu.com/s?from=YOUR_BAIDU_FROM_ID&word=");
    }

    public void setBaiduSearchUrl( Context context, String baiduSearchUrl){
        ensurePreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("baidusearchurl", baiduSearchUrl);
        editor.commit();
    }
    /**
     * Uses its own key, separate from searchurl, though its default is the same URL.
     */
    public String getBaiduSearchUrl( Context context){
        ensurePreferences(context);
        return preferences.getString("baidusearchurl", "https://m.baidu.com/s?from=YOUR_BAIDU_FROM_ID&word=");
    }
    public void setSogouSearchUrl( Context context, String sogouSearchUrl){
        ensurePreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("sogousearchurl", sogouSearchUrl);
        editor.commit();
    }
    public String getSogouSearchUrl( Context context){
        ensurePreferences(context);
        return preferences.getString("sogousearchurl", "https://wap.sogou.com/web/sl?bid=YOUR_SOGOU_BID&keyword=");
    }
    /**
     * Falls back to the first element of ActivityUtils.validDomains when no domain is saved, so
     * that array must not be empty.
     */
    public String getValidDomain(){
        return preferences.getString("validdomain", ActivityUtils.validDomains[0]);
    }
    /**
     * The default is the URL from getBaiduSearchUrl with a fixed percent-encoded query appended;
     * it is computed on every call, even when a value is saved.
     */
    public String getBdFilmUrl(Context context){
        return preferences.getString("bdfilmurl",
                getInstance().getBaiduSearchUrl(context)+ "%E7%94%B5%E5%BD%B1");
    }

    /**
     * Sets the counter to 1, not 0, so a following incrementAppNewRunNumber makes it 2.
     */
    public void resetAppNewRunNumber() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("app_new_run_number_key", 1);
        editor.commit();
    }
    public void incrementAppNewRunNumber() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("app_new_run_number_key", getAppNewRunNumber()+1);
        editor.commit();
    }
    public long getAppNewRunNumber(){
        return preferences.getLong("app_new_run_number_key", 0);
    }
    /**
     * Overwrites the same counter that incrementAppDefNumber advances and getAppDefNumber reads.
     */
    public void setAppDefNumber(long number) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("app_def_number_key", number);
        editor.commit();
    }
}
