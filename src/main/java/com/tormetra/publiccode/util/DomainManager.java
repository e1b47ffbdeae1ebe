/*
 * Persists per-host choices about opening links in other apps, as one JSON-encoded HashMap of
 * DomainDataBean per host key in the "domain" preferences file, behind a lazily created singleton.
 * getDomainMap and saveDomainData form a read-modify-write pair: callers fetch a host's map,
 * change it and save the whole map back.
 */
package com.tormetra.publiccode.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tormetra.publiccode.bean.DomainDataBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The saved "open in external app" choices, per host and scheme, in the "domain" preferences
 * file.
 */
public class DomainManager {
    private static DomainManager instance;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private DomainManager(Context context) {
        // The application context is kept so that the singleton holds no activity.
        prefs = context.getApplicationContext().getSharedPreferences("domain", Context.MODE_PRIVATE);
    }

    public static synchronized DomainManager getInstance(Context context) {
        if (instance == null) {
            instance = new DomainManager(context);
        }
        return instance;
    }

    /**
     * Schemes that are never handed to another app, so never prompted for: the ones the browser
     * loads itself and the app's own scheme (its package name).
     */
    public List<String> getInternalSchemes(String packageName) {
        // A new mutable list is built on each call, so callers may add to it without affecting
        // anyone else.
        return new ArrayList<>(Arrays.asList(packageName, "http", "https", "about", "javascript", "data", "blob", "file"));
    }

    /** The saved choices of a host, keyed by scheme; empty when none were saved. */
    public HashMap<String, DomainDataBean> getDomainMap(String host) {
        String json = prefs.getString(host, null);
        HashMap<String, DomainDataBean> map = null;
        if (json != null) {
            try {
                // Corrupt JSON is logged and treated as if no choices were saved.
                map = gson.fromJson(json, new TypeToken<HashMap<String, DomainDataBean>>() {}.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return map != null ? map : new HashMap<>();
    }

    public void saveDomainData(String host, HashMap<String, DomainDataBean> map) {
        // The stored entry is replaced, not merged; saving null writes "null", which later parses
        // to null and so reads back as an empty map.
        prefs.edit().putString(host, gson.toJson(map)).apply();
    }
}
