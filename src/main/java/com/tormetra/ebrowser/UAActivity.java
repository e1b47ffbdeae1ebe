/*
 * Lets the user choose the web page user agent: two preset modes or a custom string, kept in
 * ConfigPrefs as a status of 1, 2 or 3 plus the custom text. onCreate binds the views, fills the
 * input through loadSavedStyle and highlights the stored status through selectMode, and clicks
 * then change the status and the highlight. A preset is saved as soon as it is tapped. The custom
 * mode is saved only when the confirm button is pressed with non-empty text.
 */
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

public class UAActivity extends RootActivity implements View.OnClickListener {
    private RelativeLayout backLayout, option2Layout, option3Layout, customOptionLayout;
    private TextView titleText, mode1Text, mode3Text, mode2Text;
    private ImageView mode1Check, mode2Check, mode3Check;
    private LinearLayout customInputLayout;
    private EditText uaInput;
    private Button confirmButton;
    private boolean saved;

    /**
     * Status 3 shows the stored custom text. Status 1 shows the getHuaweiUserAgent string, and any
     * other status the getPcUserAgent one. When no custom text is stored yet, the shown preset is
     * saved as the custom text, so the custom mode later starts from it. Example: status 2 with no
     * custom text fills both the input and the stored text with the PC agent.
     */
    private void loadSavedStyle() {
        int uaStatus = ConfigPrefs.getUaStatus(this);
        String customize = ConfigPrefs.getCustomizeData(BrowserApplication.appContext);
        if (uaStatus == 3) {
            uaInput.setText(customize);
        } else {
            String text = "";
            if (uaStatus == 1) {
                text = WebUtils.getHuaweiUserAgent(this);
            } else {
                text = WebUtils.getPcUserAgent(this);
            }
            uaInput.setText(text + "");
            if (TextUtils.isEmpty(customize)) {
                ConfigPrefs.setCustomizeData(BrowserApplication.appContext, text);
            }
        }

    }

    /**
     * Binds the views, routes clicks to this activity, colours the input for the current theme,
     * and only then fills it, since loadSavedStyle needs uaInput bound.
     */
    private void initViews() {
        backLayout = findViewById(R.id.backLay);
        titleText = (TextView) findViewById(R.id.title_title_tv);
        option3Layout = (RelativeLayout) findViewById(R.id.option3_lay);
        option2Layout = (RelativeLayout) findViewById(R.id.option2_lay);
        mode1Text = findViewById(R.id.tv_select);
        customInputLayout = findViewById(R.id.option_listlayout);
        mode1Check = findViewById(R.id.iv_select);
        uaInput = findViewById(R.id.et_input);
        mode2Text = findViewById(R.id.tv_option2);
        mode2Check = findViewById(R.id.iv_select2);
        customOptionLayout = findViewById(R.id.clear_layout);
        mode3Text = findViewById(R.id.tv_clear);
        mode3Check = findViewById(R.id.iv_clear_right);
        confirmButton = (Button) findViewById(R.id.bt_sure);
        titleText.setText("网页样式");
        backLayout.setOnClickListener(this);
        option3Layout.setOnClickListener(this);
        option2Layout.setOnClickListener(this);
        customOptionLayout.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // nightTheme is the night-mode flag set in UmengStatisticsBaseActivity.
        if (BrowserApplication.nightTheme) {
            uaInput.setTextColor(getResources().getColor(R.color.tv_night));
            uaInput.setBackgroundResource(R.drawable.json_floating_edittext_dark);
        } else {
            uaInput.setTextColor(getResources().getColor(R.color.text_color_black));
            uaInput.setBackgroundResource(R.drawable.json_floating_edittext);
        }
        loadSavedStyle();

    }

    /**
     * Highlights one mode in blue with its check mark and resets the other labels to the theme's
     * colour; only mode 3 shows the custom input. A status outside 1 to 3, such as an unset 0,
     * matches no case and leaves the views as inflated.
     */
    private void selectMode(int mode) {
        switch (mode) {
            case 1:
                mode1Text.setTextColor(getResources().getColor(R.color.text_color_blue));
                mode1Check.setVisibility(View.VISIBLE);
                if (BrowserApplication.nightTheme) {
                    mode2Text.setTextColor(getResources().getColor(R.color.tv_night));
                    mode3Text.setTextColor(getResources().getColor(R.color.tv_night));
                    uaInput.setTextColor(getResources().getColor(R.color.tv_night));
                } else {
                    mode2Text.setTextColor(getResources().getColor(R.color.ua_label_color));
                    mode3Text.setTextColor(getResources().getColor(R.color.ua_label_color));
                    uaInput.setTextColor(getResources().getColor(R.color.text_color_black));
                }
                mode2Check.setVisibility(View.INVISIBLE);
                customInputLayout.setVisibility(View.GONE);
                mode3Check.setVisibility(View.GONE);
                break;
            case 2:
                if (BrowserApplication.nightTheme) {
                    mode1Text.setTextColor(getResources().getColor(R.color.tv_night));
                    mode3Text.setTextColor(getResources().getColor(R.color.tv_night));
                } else {
                    mode1Text.setTextColor(getResources().getColor(R.color.ua_label_color));
                    mode3Text.setTextColor(getResources().getColor(R.color.ua_label_color));
                    uaInput.setTextColor(getResources().getColor(R.color.text_color_black));
                }
                mode1Check.setVisibility(View.INVISIBLE);
                mode3Check.setVisibility(View.INVISIBLE);
                mode2Text.setTextColor(getResources().getColor(R.color.text_color_blue));
                mode2Check.setVisibility(View.VISIBLE);
                customInputLayout.setVisibility(View.GONE);
                break;
            case 3:
                if (BrowserApplication.nightTheme) {
                    mode1Text.setTextColor(getResources().getColor(R.color.tv_night));
                    mode2Text.setTextColor(getResources().getColor(R.color.tv_night));
                    uaInput.setTextColor(getResources().getColor(R.color.tv_night));
                } else {
                    mode1Text.setTextColor(getResources().getColor(R.color.ua_label_color));
                    mode2Text.setTextColor(getResources().getColor(R.color.ua_label_color));
                    uaInput.setTextColor(getResources().getColor(R.color.text_color_black));
                }
                mode1Check.setVisibility(View.INVISIBLE);
                mode2Check.setVisibility(View.INVISIBLE);
                mode3Text.setTextColor(getResources().getColor(R.color.text_color_blue));
                mode3Check.setVisibility(View.VISIBLE);
                customInputLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // The layout ids don't follow the mode numbers: option3_lay selects mode 1 and option2_lay
        // mode 2, both saved at once. clear_layout only reloads the stored custom text and shows
        // the input; status 3 is saved by the bt_sure branch.
        switch (v.getId()) {
            case R.id.backLay:
                finish();
                break;
            case R.id.option3_lay:
                ConfigPrefs.setUaStatus(this, 1);
                selectMode(1);
                break;
            case R.id.option2_lay:
                selectMode(2);
                ConfigPrefs.setUaStatus(this, 2);
                break;
            case R.id.clear_layout:
                uaInput.setText(ConfigPrefs.getCustomizeData(BrowserApplication.appContext));
                selectMode(3);
                break;
            case R.id.bt_sure:
                // Empty text shows a toast and keeps the screen open; otherwise status 3 and the
                // text are stored and the screen closes.
                String input = uaInput.getText().toString();
                if (TextUtils.isEmpty(input)) {
                    Toast.makeText(BrowserApplication.appContext, "输入内容不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    if (!TextUtils.isEmpty(uaInput.getText().toString())) {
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
        // Layout for this screen; the views bound in initViews come from it.
        return R.layout.ua_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        // The highlight follows the stored status, so reopening the screen shows the last saved
        // choice.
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
