/*
 * Uploads the ad actions recorded through AdLoader.recordAction. It reads them through AdLoader's
 * shared HitDao, encodes them into one "adhit" request URL and then deletes them.
 */
package com.tormetra.publiccode.util;

import android.content.Context;

import com.tormetra.publiccode.dao.HitDao;
import com.tormetra.publiccode.net.http.request.HttpClient2;

import java.util.List;

/**
 * Uploads the ad actions recorded in the ad database and removes them once sent.
 */
public class HitLogReporter {
    private static HitLogReporter instance;
    private final Context context;

    private HitLogReporter(Context context) {
        // Keeps the application context so that the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized HitLogReporter getInstance(Context context) {
        if (instance == null) {
            instance = new HitLogReporter(context);
        }
        return instance;
    }

    /** Sends the recorded actions as "action:time" pairs joined by ",". */
    public void uploadHits(String packageName) {
        try {
            HitDao dao = AdLoader.getHitDao(context);
            if (dao == null) {
                return;
            }
            List<long[]> hits = dao.queryHits();
            if (hits.isEmpty()) {
                return;
            }
            StringBuilder sb = new StringBuilder();
            for (long[] hit : hits) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                // Each row's second and third values are joined with ':', e.g. rows {1,5,1000} and
                // {2,5,2000} give "5:1000,5:2000".
                sb.append(hit[1]).append(':').append(hit[2]);
            }
            String url = SearchTracker.buildUrl(context, "adhit") + "&packagename=" + packageName + "&hits=" + sb;
            HttpClient2.sendRequest(context, url);
            // Deletion runs only if sendRequest returns without throwing; any exception skips it,
            // so the rows remain for the next upload. deleteHits receives the last row's first
            // value.
            dao.deleteHits(hits.get(hits.size() - 1)[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
