// Stand-in for cn.jzvd.u3eff, the shrunk data source of the cn.jzvd video player (urls by key, a title and
// the index of the url in use). JZDataSource is the same object under its plain name.
package cn.jzvd;

import java.util.LinkedHashMap;

public abstract class u3eff {
    /** Playable urls keyed by their label (clarity); the first one is used. */
    public LinkedHashMap Ꮂ = new LinkedHashMap();
    /** Title of the video. */
    public String 㒄 = "";
    int currentUrlIndex;

    @SuppressWarnings("unchecked")
    protected u3eff(String url, String title) {
        Ꮂ.put("URL_KEY_DEFAULT", url);
        㒄 = title;
    }

    /** The url in use, or null when there is none. */
    public Object 㒄() {
        if (currentUrlIndex >= Ꮂ.size()) {
            return null;
        }
        return Ꮂ.values().toArray()[currentUrlIndex];
    }
}
