package com.tormetra.ebrowser;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.publiccode.util.WebUtils;

/**
 * Picks the web page user agent: 1 uses getHuaweiUserAgent, 2 uses getPcUserAgent, 3 uses the
 * custom text saved in ConfigPrefs.
 */
public class UAActivity extends RootActivity implements View.OnClickListener {
    private RelativeLayout backLayout, option2Layout, option3Layout, nightModeLayout;
    private TextView titleText, labelText, secondaryText, primaryTextTwo;
    private ImageView primaryCheck, secondaryCheck, checkImage;
    private LinearLayout listLayout;
    private EditText urlInput;
    private Button confirmButton;
    private boolean saved;

    /**
     * For modes 1 and 2 the field shows that mode's agent string. The first such string also seeds
     * the custom value when it is empty, so mode 3 starts with text to edit.
     */
    private void loadSavedStyle() {
        int ua = ConfigPrefs.getUaStatus(this);
        String customize = ConfigPrefs.getCustomizeData(BrowserApplication.appContext);
        if (ua == 3) {
            urlInput.setText(customize);
        } else {
            String text = "";
            if (ua == 1) {
                text = WebUtils.getHuaweiUserAgent(this);
            } else {
                text = WebUtils.getPcUserAgent(this);
            }
            // Appending "" turns a null agent into the text "null" instead of passing null to
            // setText.
            urlInput.setText(text + "");
            if (TextUtils.isEmpty(customize)) {
                ConfigPrefs.setCustomizeData(BrowserApplication.appContext, text);
            }
        }

    }

    private void initViews() {
        backLayout = findViewById(R.id.backLay);
        titleText = (TextView) findViewById(R.id.title_title_tv);
        option3Layout = (RelativeLayout) findViewById(R.id.option3_lay);
        option2Layout = (RelativeLayout) findViewById(R.id.option2_lay);
        labelText = (TextView) findViewById(R.id.tv_select);
        listLayout = (LinearLayout) findViewById(R.id.option_listlayout);
        primaryCheck = (ImageView) findViewById(R.id.iv_select);
        urlInput = (EditText) findViewById(R.id.et_input);
        primaryTextTwo = (TextView) findViewById(R.id.tv_option2);
        secondaryCheck = (ImageView) findViewById(R.id.iv_select2);
        nightModeLayout = (RelativeLayout) findViewById(R.id.clear_layout);
        secondaryText = (TextView) findViewById(R.id.tv_clear);
        checkImage = (ImageView) findViewById(R.id.iv_clear_right);
        confirmButton = (Button) findViewById(R.id.bt_sure);
        titleText.setText("网页样式");
        backLayout.setOnClickListener(this);
        option3Layout.setOnClickListener(this);
        option2Layout.setOnClickListener(this);
        nightModeLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // crashReportEnabled is the night-mode flag set in UmengStatisticsBaseActivity.
        if (BrowserApplication.crashReportEnabled) {
            urlInput.setTextColor(getResources().getColor(R.color.tv_night));
            urlInput.setBackgroundResource(R.drawable.json_floating_edittext_dark);
        } else {
            urlInput.setTextColor(getResources().getColor(R.color.text_color_black));
            urlInput.setBackgroundResource(R.drawable.json_floating_edittext);
        }
        loadSavedStyle();

    }

    /**
     * Highlights the chosen row in blue and dims the other two using the night or day color; only
     * mode 3 shows the input area. Any other value changes nothing.
     */
    private void selectMode(int i) {
        switch (i) {
            case 1:
                labelText.setTextColor(getResources().getColor(R.color.text_color_blue));
                primaryCheck.setVisibility(View.VISIBLE);
                if (BrowserApplication.crashReportEnabled) {
                    primaryTextTwo.setTextColor(getResources().getColor(R.color.tv_night));
                    secondaryText.setTextColor(getResources().getColor(R.color.tv_night));
                    urlInput.setTextColor(getResources().getColor(R.color.tv_night));
                } else {
                    primaryTextTwo.setTextColor(getResources().getColor(R.color.ua_label_color));
                    secondaryText.setTextColor(getResources().getColor(R.color.ua_label_color));
                    urlInput.setTextColor(getResources().getColor(R.color.text_color_black));
                }
                secondaryCheck.setVisibility(View.INVISIBLE);
                listLayout.setVisibility(View.GONE);
                checkImage.setVisibility(View.GONE);
                break;
            case 2:
                if (BrowserApplication.crashReportEnabled) {
                    labelText.setTextColor(getResources().getColor(R.color.tv_night));
                    secondaryText.setTextColor(getResources().getColor(R.color.tv_night));
                } else {
                    labelText.setTextColor(getResources().getColor(R.color.ua_label_color));
                    secondaryText.setTextColor(getResources().getColor(R.color.ua_label_color));
                    urlInput.setTextColor(getResources().getColor(R.color.text_color_black));
                }
                primaryCheck.setVisibility(View.INVISIBLE);
                checkImage.setVisibility(View.INVISIBLE);
                primaryTextTwo.setTextColor(getResources().getColor(R.color.text_color_blue));
                secondaryCheck.setVisibility(View.VISIBLE);
                listLayout.setVisibility(View.GONE);
                break;
            case 3:
                if (BrowserApplication.crashReportEnabled) {
                    labelText.setTextColor(getResources().getColor(R.color.tv_night));
                    primaryTextTwo.setTextColor(getResources().getColor(R.color.tv_night));
                    urlInput.setTextColor(getResources().getColor(R.color.tv_night));
                } else {
                    labelText.setTextColor(getResources().getColor(R.color.ua_label_color));
                    primaryTextTwo.setTextColor(getResources().getColor(R.color.ua_label_color));
                    urlInput.setTextColor(getResources().getColor(R.color.text_color_black));
                }
                primaryCheck.setVisibility(View.INVISIBLE);
                secondaryCheck.setVisibility(View.INVISIBLE);
                secondaryText.setTextColor(getResources().getColor(R.color.text_color_blue));
                checkImage.setVisibility(View.VISIBLE);
                listLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backLay:
                finish();
                break;
            // The option3_lay view selects mode 1, and saving happens at once for modes 1 and 2.
            case R.id.option3_lay:
                ConfigPrefs.setUaStatus(this, 1);
                selectMode(1);
                break;
            case R.id.option2_lay:
                selectMode(2);
                ConfigPrefs.setUaStatus(this, 2);
                break;
            // Mode 3 is only previewed here; it is saved when the confirm button is pressed with
            // non-empty text.
            case R.id.clear_layout:
                urlInput.setText(ConfigPrefs.getCustomizeData(BrowserApplication.appContext));
                selectMode(3);
                break;
            case R.id.bt_sure:
                String input = urlInput.getText().toString();
                // Empty input is refused with a toast and the screen stays open.
                if (TextUtils.isEmpty(input)) {
                    Toast.makeText(BrowserApplication.appContext, "输入内容不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    if (!TextUtils.isEmpty(urlInput.getText().toString())) {
                        ConfigPrefs.setUaStatus(this, 3);
                    }
                    saved = true;
                    ConfigPrefs.setCustomizeData(BrowserApplication.appContext, input);
                    loadSavedStyle();
                    finish();
                }
                break;
            default:
                break;

        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.ua_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        selectMode(ConfigPrefs.getUaStatus(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
