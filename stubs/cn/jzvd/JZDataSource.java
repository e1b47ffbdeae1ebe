// Stand-in for cn.jzvd.JZDataSource, the plain name of the player's data source (cn.jzvd.u3eff).
package cn.jzvd;

public class JZDataSource extends u3eff {

    public JZDataSource(String url, String title) {
        super(url, title);
    }

    public Object getCurrentUrl() {
        return 㒄();
    }
}
