/*
 * Keeps the font-size radio group in step with the stored zoom and opens the other settings
 * screens. The radio button matching the stored value is checked before the listener is attached.
 * onClick maps each entry view to its screen and forwards the current page URL only to the
 * feedback screen.
 */
package com.tormetra.ebrowser;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.tormetra.ebrowser.utils.ConfigPrefs;

/**
 * Settings: the page font size (a text zoom in percent, kept in ConfigPrefs) and the entries of
 * the other setting screens. A changed font size returns result code 89, on which the browser
 * applies the new size to every tab. "recentlyurl" (the current page) goes on to the feedback
 * screen.
 */
public class SettingActivity extends RootActivity implements View.OnClickListener {
    /**
     * Parallel to FONT_SIZE_IDS by index, so both arrays must keep the same length and order.
     */
    private static final int[] FONT_SIZES = {75, 100, 125, 150};
    private static final int[] FONT_SIZE_IDS = {R.id.font_size_small, R.id.font_size_normal,
            R.id.font_size_large, R.id.font_size_huge};

    private String recentlyUrl;

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitleBar();
        setTitle("设置");
        // May be null; it is passed on unchanged, and the feedback screen drops an empty value.
        recentlyUrl = getIntent().getStringExtra("recentlyurl");
        RadioGroup fontSizeGroup = findViewById(R.id.font_size_group);
        int fontSize = ConfigPrefs.getFontSize(this);
        // A stored size that is not in FONT_SIZES leaves every button unchecked.
        for (int i = 0; i < FONT_SIZES.length; i++) {
            if (FONT_SIZES[i] == fontSize) {
                // Checked before the listener exists, so the initial state neither saves the size
                // nor sets result 89.
                fontSizeGroup.check(FONT_SIZE_IDS[i]);
            }
        }
        fontSizeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < FONT_SIZE_IDS.length; i++) {
                    if (FONT_SIZE_IDS[i] == checkedId) {
                        // For example, checking font_size_large matches index 2, which stores 125
                        // and sets result 89.
                        ConfigPrefs.setFontSize(SettingActivity.this, FONT_SIZES[i]);
                        setResult(89);
                    }
                }
            }
        });
        findViewById(R.id.setting_ua).setOnClickListener(this);
        findViewById(R.id.setting_adblock).setOnClickListener(this);
        findViewById(R.id.setting_default).setOnClickListener(this);
        findViewById(R.id.setting_feedback).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.setting_ua:
                intent.setClass(this, UAActivity.class);
                break;
            case R.id.setting_adblock:
                intent.setClass(this, SettingAdActivity.class);
                break;
            case R.id.setting_default:
                intent.setClass(this, SetDefaultActivity.class);
                break;
            case R.id.setting_feedback:
                intent.setClass(this, FeedbackActivity.class);
                intent.putExtra("recentlyurl", recentlyUrl);
                break;
            default:
                // Views with unknown ids start nothing.
                return;
        }
        startActivity(intent);
    }
}
