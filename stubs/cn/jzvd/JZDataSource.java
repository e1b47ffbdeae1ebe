// Stand-in for cn.jzvd.JZDataSource, the data source of the cn.jzvd video player (urls by key, a title and
// the index of the url in use).
package cn.jzvd;

import java.util.LinkedHashMap;

public class JZDataSource {
    /** Playable urls keyed by their label (clarity); the first one is used. */
    public LinkedHashMap urlsMap = new LinkedHashMap();
    /** Title of the video. */
    public String title = "";
    int currentUrlIndex;

    @SuppressWarnings("unchecked")
    public JZDataSource(String url, String title) {
        urlsMap.put("URL_KEY_DEFAULT", url);
        this.title = title;
    }

    /** The url in use, or null when there is none. */
    public Object getCurrentUrl() {
        if (currentUrlIndex >= urlsMap.size()) {
            return null;
        }
        return urlsMap.values().toArray()[currentUrlIndex];
    }
}
