package com.tormetra.ebrowser;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the settings and scanner screens: after the theme set by UmengStatisticsBaseActivity it
 * shows the subclass's layout, and it drives the common title bar (backLay, title_title_tv) for the
 * screens that call initTitleBar().
 */
public abstract class RootActivity extends UmengStatisticsBaseActivity {

    private TextView titleView;

    /**
     * The layout of the screen, set as the content view in onCreate.
     */
    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
    }

    /**
     * The back button closes the screen; the title text then follows setTitle.
     */
    protected void initTitleBar() {
        findViewById(R.id.backLay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.title_title_tv);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Called by the framework before the title bar is set up too.
        if (titleView != null) {
            titleView.setText(title);
        }
    }
}
