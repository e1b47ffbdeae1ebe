/*
 * Builds the browser's top bar from an inflated layout and switches it between an index panel with
 * a home search box, a website panel with the page title and reload or stop buttons, a URL input
 * panel and a sliding search panel. The constructor inflates the layout and then binds the widgets
 * to one shared click handler, focus listener and key listener. Those listeners route typed text
 * into loadUserInput, searchFor and loadUrl, which all end in a load on the current tab of the
 * page controller. setState records the active mode in titleState and returns early when that mode
 * is already active, so callers can repeat requests. The QR scanner's camera permission is handled
 * through EasyPermissions, and applyTheme restyles the edit texts and buttons that were collected
 * while binding.
 */
package com.tormetra.ebrowser.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.ZxingCaptureActivity;
import com.tormetra.ebrowser.config.SettingsStore;
import com.tormetra.ebrowser.core.controller.BrowserPageView;
import com.tormetra.ebrowser.core.controller.PhoneUiController;
import com.tormetra.ebrowser.core.controller.Tab;
import com.tormetra.ebrowser.core.controller.TabController;
import com.tormetra.ebrowser.entity.TitleEnum;
import com.tormetra.ebrowser.utils.AnimUtils;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.ebrowser.utils.DisplayUtils;
import com.tormetra.ebrowser.utils.ToastUtil;
import com.tormetra.ebrowser.view.dialog.ConfirmDialog2;
import com.tormetra.publiccode.noveltranscode.NovelMode;
import com.tormetra.publiccode.util.ErrorReporter;
import com.tormetra.publiccode.util.PermissionRequest;

import java.util.ArrayList;
import java.util.List;

import org.adblockplus.libadblockplus.R;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 逻辑：
 * 当在index或者website的时候点击title处都会跳转到inputUrl模式
 * index模式：只有搜索输入框
 * website模式：当在website时只显示网页的title
 * inputurl模式：显示搜索输入框，前往
 */

public class TitleBar extends RelativeLayout implements EasyPermissions.PermissionCallbacks {
    private View inputPanel;
    private View indexPanel;
    /**
     * Input field of the URL panel. Its text watcher relabels the action button, and its Enter key
     * either loads the text or searches for it.
     */
    public EditText urlEdit;
    private View searchPanel;
    private EditText searchInputEdit;
    private EditText homeSearchEdit;//首页搜索
    private Button goButton;
    private View scanButton;
    private ImageView reloadButton;
    private ImageView stopButton;
    private ImageView clearButton;
    private Button actionButton;
    /**
     * Opens the sliding search panel through the shared click handler, which also clears and
     * focuses the panel's input.
     */
    public Button searchButton;
    private Context context;
    private TabController tabManager;
    private BrowserPageView browserController;
    private PageProgressView progressView;

    private RelativeLayout titleLayout;
    private RelativeLayout urlLayout;
    private EditText titleEdit;
    private FrameLayout container;
    /**
     * Last mode applied by setState. It stays null until a WEBSITE, SEARCH, INPUTURL or HOME
     * request is made, and INDEX requests are ignored while it is null.
     */
    private TitleEnum titleState;
    /**
     * Set to true as soon as showSearchPanel starts the slide. It is set back to false only when
     * hideSearchPanel actually slides the panel out.
     */
    private boolean searchShowing;
    /**
     * One instance each of the click, focus and key listeners is shared by every view. Each
     * listener decides what to do by looking at the view id.
     */
    private ClickHandler clickListener;
    private FocusListener focusListener;
    private UrlKeyListener keyListener;
    private TextView titleText;
    private View websitePanel;
    /**
     * Built on first use by showPermissionSettingDialog and reused on later denials.
     */
    private ConfirmDialog2 permissionDialog;
    private Button cancelButton;

    public TitleBar(Context context, TabController tabManager, BrowserPageView browserController, FrameLayout container) {
        super(context, null);
        this.context = context;
        this.tabManager = tabManager;
        this.browserController = browserController;
        // The context must be stored before this call, because initView inflates the layout with
        // it and the bind methods attach listeners that read it.
        initView();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showSearchPanel() {
        /**
         * 打开搜索界面
         */
        AnimUtils.slideIn(context, searchPanel, true);
        // The flag changes immediately, even though the slide animation may still be running.
        searchShowing = true;
    }

    /**
     * The bind methods fill these two lists and applyTheme reads them. They are field
     * initializers, so they already exist when the constructor calls initView.
     */
    private List<EditText> editTexts = new ArrayList<EditText>();
    private List<Button> buttons = new ArrayList<Button>();

    /**
     * 初始化辅助类，如监听器
     */
    private void initHelpers() {
        // The listeners must be created before the bind calls below, because each bind method
        // attaches these instances. If the order were swapped, null listeners would be attached.
        clickListener = new ClickHandler();
        focusListener = new FocusListener();
        keyListener = new UrlKeyListener();

        bindHomeViews();
        bindUrlViews();
        bindSearchViews();
        bindSearchInputViews();
    }

    //回车打开网址后忽略随后的一次点击
    private boolean searchPending = false;

    @SuppressLint("SetTextI18n")
    /**
     * 输入搜索词
     */
    private void searchFor(String key) {
        // The query is encoded and appended to the configured search URL. The result is written
        // into titleEdit before it is loaded.
        titleEdit.setText(SettingsStore.getInstance().getSearchUrl(context) + android.net.Uri.encode(key));
        // The URL is read back from titleEdit, so the title panel shows the same URL that is
        // loaded.
        loadUrl(titleEdit.getText().toString());
    }

    //从url搜索
    private void searchFromUrlInput() {
        // Reads urlEdit at the moment of the call. This matters for the click handler, which calls
        // this after a 200 ms delay.
        String url = urlEdit.getText().toString();
        loadUserInput(url);
    }

    /**
     * 加载用户输入的url，没有标识外加http
     */
    private void loadUserInput(String url) {
        String lowerUrl = url.toLowerCase();
        // Any text that begins with the letters http, including https, is left without a prefix.
        if (!lowerUrl.startsWith("http") && !lowerUrl.startsWith("file:///")) {
            url = "http://" + url;
        }
        // Each of these two domain-suffix checks matches with or without a trailing slash. A match
        // replaces the whole URL with that engine's search page taken from SettingsStore.
        if (lowerUrl.endsWith("baidu.com") || lowerUrl.endsWith("baidu.com/")) {
            url = SettingsStore.getInstance().getBaiduSearchUrl(context);
        }
        if (lowerUrl.endsWith("sogou.com") || lowerUrl.endsWith("sogou.com/")) {
            url = SettingsStore.getInstance().getSogouSearchUrl(context);
        }
        // loadUrl applies the same prefix rule again, which has no effect here because the URL is
        // already prefixed.
        loadUrl(url);
        // Closes the search screen and its history list once the load starts, so the page shows.
        resetLoading();
    }

    private void resetLoading() {
        // The search screen is hidden and the history list removed so that the loading page
        // becomes visible.
        browserController.hideSearchScreen();
        browserController.removeHistoryView();
    }

    private boolean isIndexShowing() {
        // Decides based on the panel's visibility rather than titleState.
        return indexPanel != null && indexPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * 提交搜索框中的内容，然后收起搜索界面
     */
    private void submitSearchInput() {
        try {
            String query = searchInputEdit.getText().toString();
            // Only an empty query skips the search. Whitespace-only text is still searched.
            if (TextUtils.isEmpty(query)) {
                browserController.hideKeyboardFor(null);
            } else {
                searchFor(query);
            }
            // The panel is hidden in both branches. If an exception is thrown first, it is printed
            // and the panel stays open.
            hideSearchPanel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化标题UI
     */
    @SuppressLint("InflateParams")
    private void initView() {
        setPadding(0, 0, 0, 0);
        // The layout is inflated into this view, so the findViewById calls below search inside the
        // bar.
        LayoutInflater.from(context).inflate(R.layout.titlebar, this);
        progressView = (PageProgressView) findViewById(R.id.progress);
        // Must run after inflation, because the bind methods look up their views by id.
        initHelpers();

        titleText = (TextView) findViewById(R.id.titleText);

        // 默认风格
        container = (FrameLayout) findViewById(R.id.container);
        Resources resources = getResources();
        // Uses the same static night-theme flag as applyTheme to pick the background colour.
        if (BrowserApplication.nightTheme) {
            container.setBackgroundColor(resources.getColor(R.color.night_background));
        } else {
            container.setBackgroundColor(resources.getColor(com.kwad.sdk.R.color.white));
        }
    }


    /**
     * 在光标处插入文字
     */
    private void insertText(int start, Editable editable, String append) {
        // The selection is read from urlEdit, not from the editable that is passed in.
        // insertTextAtCursor passes urlEdit's own editable, so the two match.
        int selectionStart = urlEdit.getSelectionStart();
        int selectionEnd = urlEdit.getSelectionEnd();
        // With a range selected, the range is replaced and the cursor moves to the end. Example:
        // "abcdef" with "cd" selected and append "X" gives "abXef", with the cursor at 5.
        if (selectionStart != selectionEnd) {
            editable.replace(selectionStart, selectionEnd, append, 0, append.length());
            Editable editText = urlEdit.getText();
            if (editText instanceof Spannable) {
                Selection.setSelection(editText, editText.length());
            }
        } else {
            // A start that is negative or at or past the end appends the text. Example: for "abc"
            // with start 3, the text is appended after "c".
            if (start < 0 || start >= editable.length()) {
                editable.append(append);
            } else {
                editable.insert(start, append);
            }
        }
    }


    /**
     * 绑定搜索界面的view
     */
    private void bindUrlViews() {
        inputPanel = findViewById(R.id.inputPanel);

        urlEdit = (EditText) findViewById(R.id.urlEdit);
        // Registering the field in editTexts lets applyTheme restyle it.
        editTexts.add(urlEdit);
        urlLayout = (RelativeLayout) findViewById(R.id.urlLayout);
        clearButton = (ImageView) findViewById(R.id.clearButton);
        actionButton = (Button) findViewById(R.id.urlActionButton);
        buttons.add(actionButton);

        // 添加事件
        urlLayout.setOnClickListener(clickListener);
        clearButton.setOnClickListener(clickListener);
        actionButton.setOnClickListener(clickListener);
        urlEdit.setOnClickListener(clickListener);
        urlEdit.setOnKeyListener(keyListener);

        // The watcher also fires on programmatic setText calls, such as those in setState and
        // setUrlEdit.
        urlEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // If the current tab is null, an exception is thrown here, caught below,
                    // printed and reported.
                    String url = browserController.getCurrentTab().getUrl();
                    String str = s.toString();
                    if (str.length() > 0 && !str.equals(url)) {
                        if (DisplayUtils.isUrl(str)) {
                            actionButton.setText(R.string.goto_str);
                        } else {
                            actionButton.setText(R.string.search_str);
                        }
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        actionButton.setText(R.string.cancel);
                        if (str.length() == 0) {
                            clearButton.setVisibility(View.GONE);
                        }
                    }
                    // Returns when the tab has no URL or the text matches it. Otherwise every edit
                    // is passed on to onUrlLoaded.
                    if (url == null || url.equals(str)) {
                        return;
                    }
                    try {
                        browserController.onUrlLoaded(str);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorReporter.report(context, e);
                }
            }
        });
    }

    /**
     * Attached to both urlEdit and searchInputEdit. It acts only on Enter key-down, and the back
     * and delete branches do nothing.
     */
    class UrlKeyListener implements OnKeyListener {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {

            } else if (keyCode == KeyEvent.KEYCODE_DEL) {

            } else if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                int viewId = v.getId();
                switch (viewId) {
                    case R.id.searchInputEdit:
                        // A search is counted only while both preference flags read false. The
                        // same check appears before every search the bar starts.
                        if (!ConfigPrefs.getHwComment(context) && !ConfigPrefs.getCancelSearchDialog(context)) {
                            ConfigPrefs.updateSearchNum(context,1);
                        }
                        submitSearchInput();
                        break;
                    case R.id.urlEdit:
                        try {
                            String str = urlEdit.getText().toString();
                            if (str.length() == 0) {
                                browserController.hideKeyboardFor(null);
                                resetLoading();
                            } else {
                                if (!ConfigPrefs.getHwComment(context) && !ConfigPrefs.getCancelSearchDialog(context)) {
                                    ConfigPrefs.updateSearchNum(context,1);
                                }
                                if (DisplayUtils.isUrl(str)) {
                                    // Set before the load so that the click urlEdit receives right
                                    // after Enter is ignored once by ClickHandler.
                                    searchPending = true;
                                    searchFromUrlInput();
                                } else {
                                    // Text that is not a URL is sent to the search engine. The URL
                                    // branch needs no separate resetLoading, because loadUserInput
                                    // already calls it.
                                    searchFor(str);
                                    resetLoading();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
            // Always returns false, so the EditText still handles the key itself.
            return false;
        }

    }

    /**
     * 绑定首页界面的view
     */
    private void bindHomeViews() {
        indexPanel = findViewById(R.id.indexPanel);

        homeSearchEdit = (EditText) findViewById(R.id.homeSearchEdit);
        editTexts.add(homeSearchEdit);
        // Clears focus so the home box does not start out focused.
        homeSearchEdit.clearFocus();
        homeSearchEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserApplication.offerQuickCopy = true;
                browserController.hideMoreMenu();
                // Switches to HOME mode, which shows the input panel with an empty urlEdit.
                switchState(TitleEnum.HOME);
            }
        });
        homeSearchEdit.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the edit text's own long-press
                // handling does not run.
                return true;
            }
        });
        scanButton = findViewById(R.id.scanButton);
        scanButton.setOnClickListener(clickListener);

    }

    /**
     * 绑定搜索标题界面的view
     */
    private void bindSearchViews() {
        titleLayout = (RelativeLayout) findViewById(R.id.titleLayout);
        websitePanel = findViewById(R.id.websitePanel);
        titleEdit = (EditText) findViewById(R.id.titleEdit);
        // When titleEdit gains focus, FocusListener switches the bar to INPUTURL mode.
        titleEdit.setOnFocusChangeListener(focusListener);
        reloadButton = (ImageView) findViewById(R.id.reloadButton);
        stopButton = (ImageView) findViewById(R.id.stopButton);
        reloadButton.setOnClickListener(clickListener);
        searchButton = (Button) findViewById(R.id.searchButton);
        buttons.add(searchButton);
        searchButton.setOnClickListener(clickListener);
        stopButton.setOnClickListener(clickListener);
    }

    private void bindSearchInputViews() {
        searchPanel = findViewById(R.id.searchPanel);
        searchInputEdit = (EditText) findViewById(R.id.searchInputEdit);
        editTexts.add(searchInputEdit);
        goButton = (Button) findViewById(R.id.goButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        buttons.add(goButton);
        buttons.add(cancelButton);
        goButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
        // Enter in this field is handled by the searchInputEdit case of UrlKeyListener.
        searchInputEdit.setOnKeyListener(keyListener);
        searchInputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exactly one of the two buttons is visible: go when there is text, cancel when
                // the field is empty.
                String str = s.toString();
                if (str.length() > 0) {
                    cancelButton.setVisibility(GONE);
                    goButton.setVisibility(VISIBLE);
                } else {
                    cancelButton.setVisibility(VISIBLE);
                    goButton.setVisibility(GONE);
                }
            }
        });
    }

    /**
     * 申请相机权限，已有权限则直接扫码
     */
    private void requestCameraPermission() {
        // Below API 23 camera permission is granted at install time, so scanning starts directly.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ToastUtil.hasStoragePermission(context, PermissionRequest.CAMERA_PERMISSIONS)) {
                startQrScan();
            } else if (ConfigPrefs.getCameraPermission(context)) {
                showPermissionSettingDialog();
            } else {
                // Request code 5002 is used both for this request and when opening the app
                // settings.
                PermissionRequest.createDialog(context, 5002).show();
                // The cast requires the context to be a BrowserActivity.
                EasyPermissions.requestPermissions((BrowserActivity) context, "需要相机的权限", 5002,
                        PermissionRequest.CAMERA_PERMISSIONS);
            }
        } else {
            startQrScan();
        }
    }

    /**
     * 相机权限被拒后，提示去设置中开启
     */
    private void showPermissionSettingDialog() {
        try {
            if (permissionDialog == null) {
                permissionDialog = new ConfirmDialog2(context, new ConfirmDialog2.Callback() {
                    @Override
                    public void onConfirm() {
                        ToastUtil.openAppSettings((Activity) context, 5002);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onClose() {
                    }
                }, 3);
            }
            // Taps outside are ignored and the dialog cannot be cancelled, so only its buttons
            // close it. The message is set after show is called.
            permissionDialog.setCanceledOnTouchOutside(false);
            permissionDialog.show();
            permissionDialog.setCancelable(false);
            permissionDialog.setMessage(ToastUtil.getAppName(context)
                    + "需要相机权限为您提供服务，是否去设置？");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * One handler serves every bound button and field and dispatches on the view id.
     */
    class ClickHandler implements OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                //一开始输入模式的前进按钮
                case R.id.urlActionButton:
                    // The label is read 200 ms later and compared with literal texts. Behaviour
                    // therefore depends on the watcher's string resources matching those literals
                    // exactly. Any other label, such as the search label, runs a search.
                    urlEdit.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (actionButton.getText().toString().equals("取消")) {
                                browserController.hideKeyboardFor(urlEdit);
                                resetLoading();
                            } else if (actionButton.getText().toString().equals("前往")) {
                                if (!ConfigPrefs.getHwComment(context) && !ConfigPrefs.getCancelSearchDialog(context)) {
                                    ConfigPrefs.updateSearchNum(context,1);
                                }
                                // The history view is removed first. The load path then also calls
                                // resetLoading.
                                browserController.removeHistoryView();
                                searchFromUrlInput();
                            } else {
                                if (!ConfigPrefs.getHwComment(context) && !ConfigPrefs.getCancelSearchDialog(context)) {
                                    ConfigPrefs.updateSearchNum(context,1);
                                }
                                searchFor(urlEdit.getText().toString());
                                resetLoading();
                            }
                        }
                    }, 200);
                    break;
                case R.id.urlEdit:
                    // One click is consumed after Enter has loaded a URL, and the flag is cleared.
                    if (!searchPending) {
                        browserController.setFocusedView(urlEdit);
                    } else {
                        searchPending = false;
                        return;
                    }
                    break;
                case R.id.scanButton:
                    requestCameraPermission();
                    break;
                case R.id.clearButton:
                    urlEdit.setText("");
                    clearButton.setVisibility(View.GONE);
                    break;
                case R.id.titleEdit:
                    switchState(TitleEnum.INPUTURL);
                    break;
                case R.id.reloadButton:
                    // Reload is ignored while NovelMode is enabled.
                    if (NovelMode.enabled) {
                        return;
                    }
                    // showLoading first switches to the index or website panel, shows the stop
                    // button and starts the progress bar at 2.
                    showLoading();
                    browserController.checkNovelDismiss();
                    browserController.getCurrentTab().reload();
                    break;
                case R.id.stopButton:
                    try {
                        // The bar is set to idle before the WebView stops. Exceptions, such as one
                        // from a null tab, are printed and swallowed.
                        hideLoading();
                        browserController.getCurrentTab().getWebView().stopLoading();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.searchButton:
                    DisplayUtils.trackEvent("titleBarSearch");
                    // The panel slides in, and then the input is emptied and forced to take focus
                    // so typing can start at once.
                    showSearchPanel();
                    searchInputEdit.setText("");
                    searchInputEdit.setFocusable(true);
                    searchInputEdit.setFocusableInTouchMode(true);
                    searchInputEdit.requestFocus();
                    browserController.setFocusedView(searchInputEdit);
                    break;
                case R.id.goButton:
                    if (!ConfigPrefs.getHwComment(context) && !ConfigPrefs.getCancelSearchDialog(context)) {
                        ConfigPrefs.updateSearchNum(context,1);
                    }
                    submitSearchInput();
                    break;
                case R.id.cancelButton:
                    hideSearchPanel();
                    browserController.hideKeyboardFor(searchInputEdit);
                    break;
            }
        }
    }

    /**
     * Reacts only when titleEdit gains focus. Losing focus does nothing.
     */
    class FocusListener implements OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            int id = v.getId();
            switch (id) {

                case R.id.titleEdit:
                    if (hasFocus) {
                        BrowserApplication.offerQuickCopy = true;
                        switchState(TitleEnum.INPUTURL);
                    }
                    break;

            }
        }
    }

    /**
     * Returns the current text of urlEdit, which may differ from the tab's URL.
     */
    public String getTiltBarUrl() {
        return urlEdit.getText().toString();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Every measure pass resets the web content's top margin to 0.
        browserController.setWebTopMargin(0);
    }

    /**
     * 权限申请
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // When called, this passes the result to EasyPermissions, which then calls
        // onPermissionsGranted or onPermissionsDenied on this object.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public void setProgress(int newProgress) {
        progressView.setProgress(newProgress);
    }

    public void setTitleEdit(String url) {
        titleEdit.setText(url);
    }

    public void setUrlEdit(String url) {
        urlEdit.setText(url);
    }

    /**
     * titleEdit is rewritten only when the title differs. A null title raises an exception that is
     * caught and printed.
     */
    public void setUrlTitle(String Title) {
        try {
            String showTile = titleEdit.getText().toString();
            if (!Title.equals(showTile)) {
                titleEdit.setText(Title);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void hideLoading() {
        setLoadingState(false);
        progressView.setVisibility(View.GONE);
    }

    public void insertTextAtCursor(String query) {
        // When nothing is selected, insertText inserts at this cursor position, or appends when
        // the position is out of range.
        int selectionStart = urlEdit.getSelectionStart();
        Editable text = urlEdit.getEditableText();
        insertText(selectionStart, text, query);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Once permission is granted, scanning starts at once.
        startQrScan();
    }

    public void onTabChanged(Tab tab) {
        if (tab != null && tab.isValid() && tab.getPageState() != null) {
            Boolean loading = tab.getPageState().isLoading;
            // Shows the stop button while the tab is loading and the reload button otherwise.
            setLoadingState(loading);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        //相机权限被拒
        ConfigPrefs.setCameraPermission(context, true);
    }


    public void switchState(TitleEnum state) {
        // animType 0 means that entering INPUTURL also passes focus to urlEdit.
        setState(state, 0);
    }

    public void startQrScan() {
        browserController.hideMoreMenu();
        Intent intent = new Intent();
        // The scan activity is started for a result with request code 0, delivered to
        // BrowserActivity.
        intent.setClass(context, ZxingCaptureActivity.class);
        ((BrowserActivity) context).startActivityForResult(intent, 0);
    }

    public void clearFocuses() {
        // Returns without changes if either field is missing.
        if (urlEdit == null || searchInputEdit == null) {
            return;
        }
        urlEdit.clearFocus();
        searchInputEdit.clearFocus();
        browserController.hideKeyboardFor(searchInputEdit);
    }


    public boolean isSearchShowing() {
        return searchShowing;
    }

    /**
     * Each case returns early when titleState already matches, so a repeated request does not redo
     * visibility or focus changes. Any exception is printed and swallowed, which can leave the
     * panels partly switched.
     */
    public void setState(TitleEnum state, int animType) {
        try {
            switch (state) {
                case INDEX:
                    // INDEX is ignored both while titleState is still null and when it is already
                    // INDEX.
                    if (titleState == null || titleState == TitleEnum.INDEX) {
                        return;
                    }
                    // BrowserApplication.isNightMode is set to false for INDEX and WEBSITE and to
                    // true for INPUTURL and HOME.
                    BrowserApplication.isNightMode = false;
                    titleState = TitleEnum.INDEX;
                    indexPanel.setVisibility(View.VISIBLE);
                    inputPanel.setVisibility(View.GONE);
                    websitePanel.setVisibility(View.GONE);
                    homeSearchEdit.clearFocus();
                    hideSearchPanel();
                    urlEdit.clearFocus();
                    homeSearchEdit.clearFocus();
                    break;
                case WEBSITE:
                    if (titleState == TitleEnum.WEBSITE) {
                        return;
                    }
                    BrowserApplication.isNightMode = false;
                    titleState = TitleEnum.WEBSITE;
                    websitePanel.setVisibility(View.VISIBLE);
                    indexPanel.setVisibility(View.GONE);
                    hideSearchPanel();
                    inputPanel.setVisibility(View.GONE);
                    break;

                case SEARCH:
                    if (titleState == TitleEnum.SEARCH) {
                        return;
                    }
                    titleState = TitleEnum.SEARCH;
                    // SEARCH only makes the panel visible, with no animation, and leaves
                    // searchShowing unchanged.
                    searchPanel.setVisibility(View.VISIBLE);
                    break;

                case INPUTURL:
                    if (titleState == TitleEnum.INPUTURL) {
                        return;
                    }
                    BrowserApplication.isNightMode = true;
                    titleState = TitleEnum.INPUTURL;
                    homeSearchEdit.clearFocus();
                    inputPanel.setVisibility(View.VISIBLE);
                    hideSearchPanel();
                    indexPanel.setVisibility(View.GONE);
                    urlEdit.requestFocus();
                    clearButton.setVisibility(View.VISIBLE);
                    // Fills the field with the formatted tab URL and selects it all, so typing
                    // replaces it.
                    urlEdit.setText(DisplayUtils.formatUrl(context, browserController.getCurrentTab().getUrl()));
                    urlEdit.selectAll();
                    // Only animType 0 moves focus to urlEdit. Every animType is passed to
                    // showSearchScreen, which requires the controller to be a PhoneUiController.
                    if (animType == 0)
                        browserController.setFocusedView(urlEdit);
                    ((PhoneUiController) browserController).showSearchScreen(animType);
                    break;
                case HOME:
                    // HOME shares INPUTURL's guard and stores INPUTURL. After HOME, an INPUTURL
                    // request returns early, and the reverse also holds.
                    if (titleState == TitleEnum.INPUTURL) return;
                    titleState = TitleEnum.INPUTURL;
                    homeSearchEdit.clearFocus();
                    BrowserApplication.isNightMode = true;
                    inputPanel.setVisibility(View.VISIBLE);
                    hideSearchPanel();
                    indexPanel.setVisibility(View.GONE);
                    urlEdit.requestFocus();
                    urlEdit.setText("");
                    clearButton.setVisibility(View.GONE);
                    browserController.setFocusedView(urlEdit);
                    ((PhoneUiController) browserController).showHomeSearch();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoading() {
        // Moves to the index or website panel before showing loading, so the stop button sits on a
        // visible panel.
        showIndexOrWebsite();
        setLoadingState(true);
        progressView.setVisibility(View.VISIBLE);
        // The progress bar starts at 2 rather than 0.
        progressView.setProgress(2);
    }

    private void setLoadingState(boolean loadingState) {
        // true shows the stop button and hides reload; false does the reverse.
        if (loadingState) {
            stopButton.setVisibility(View.VISIBLE);
            reloadButton.setVisibility(View.GONE);
        } else {
            stopButton.setVisibility(View.GONE);
            reloadButton.setVisibility(View.VISIBLE);
        }
    }

    public void hideSearchPanel() {
        try {
            // Nothing happens while any animation runs or while the panel is not visible. A hide
            // requested during the slide-in is dropped, and searchShowing stays true.
            if (!AnimUtils.isAnimating && searchPanel.getVisibility() == View.VISIBLE) {
                AnimUtils.slideOut(context, searchPanel, true);
                searchShowing = false;
                Tab tab = browserController.getCurrentTab();
                // Returns focus to the current tab's WebView after the panel closes.
                tab.getWebView().requestFocus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void updateByTab(Tab tab) {
        if (tab != null && tab.isValid()) {
            // Home-page tabs get the index panel and others get the website panel. The check uses
            // visibility, not titleState.
            if (tab.isHomePage()) {
                if (!isIndexShowing()) {
                    switchState(TitleEnum.INDEX);
                }
            } else {
                if (!isWebsiteShowing()) {
                    switchState(TitleEnum.WEBSITE);
                }
            }
        }
    }

    private boolean isWebsiteShowing() {
        return websitePanel != null && websitePanel.getVisibility() == View.VISIBLE;
    }

    public void applyTheme() {
        Resources resources = getResources();
        TypedValue editTextDrawableResId = new TypedValue();
        TypedValue textColorId = new TypedValue();
        TypedValue editHintTextColorId = new TypedValue();
        TypedValue buttonBackgroundId = new TypedValue();
        TypedValue titleBarDrawableResId = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Resolves the theme attributes into resource ids, which are used below for backgrounds
        // and colours.
        theme.resolveAttribute(R.attr.editTextBackground, editTextDrawableResId, true);
        theme.resolveAttribute(R.attr.textColor, textColorId, true);
        theme.resolveAttribute(R.attr.hintTextColor, editHintTextColorId, true);
        theme.resolveAttribute(R.attr.buttonBackground, buttonBackgroundId, true);
        theme.resolveAttribute(R.attr.titleText, titleBarDrawableResId, true);

        titleText.setBackgroundResource(titleBarDrawableResId.resourceId);

        // 默认风格
        if (BrowserApplication.nightTheme) {
            container.setBackgroundColor(resources.getColor(R.color.night_background));
        } else {
            container.setBackgroundColor(resources.getColor(com.kwad.sdk.R.color.white));
        }

        // Restyles every edit text and button that the bind methods registered.
        for (EditText editText : editTexts) {
            editText.setBackgroundResource(editTextDrawableResId.resourceId);
            editText.setTextColor(resources.getColor(textColorId.resourceId));
            editText.setHintTextColor(resources.getColor(editHintTextColorId.resourceId));
        }
        for (Button button : buttons) {
            button.setBackgroundResource(buttonBackgroundId.resourceId);
            button.setTextColor(resources.getColor(textColorId.resourceId));
        }
        titleEdit.setBackgroundResource(editTextDrawableResId.resourceId);
        urlLayout.setBackgroundResource(buttonBackgroundId.resourceId);
        indexPanel.setBackgroundResource(buttonBackgroundId.resourceId);
        titleLayout.setBackgroundResource(buttonBackgroundId.resourceId);

    }

    public void showIndexOrWebsite() {
        // Reads the current tab from tabManager, while the rest of this class uses
        // browserController.
        if (tabManager.getCurrentTab().isHomePage()) {
            switchState(TitleEnum.INDEX);
        } else {
            switchState(TitleEnum.WEBSITE);
        }
    }

    /**
     * 按动作搜索query或者访问输入的网址
     */
    public void handleAction(String action, String query) {
        // The action is compared with two literal labels, one for search and one for visit. Any
        // other action does nothing.
        if ("搜索".equals(action)) {
            searchFor(query);
            resetLoading();
        } else if ("访问".equals(action)) {
            browserController.removeHistoryView();
            loadUserInput(query);
        }
    }

    public void loadUrl(String url) {
        try {
            Tab tab = browserController.getCurrentTab();
            // A blank or whitespace-only URL reloads the tab's current URL. Example: "   " loads
            // tab.getUrl().
            if (url.trim().length() == 0) {
                url = tab.getUrl();
            } else {
                String lowerUrl = url.toLowerCase();
                if (!lowerUrl.startsWith("http") && !lowerUrl.startsWith("file:///")) {
                    url = "http://" + url;
                }
            }
            // Any exception, including one from a null tab, is silently ignored.
            tab.loadUrl(url, null);
        } catch (Exception ignored) {
        }
    }

    public void stopProgress() {
        // Hides only the progress bar and leaves the stop and reload buttons as they are.
        progressView.hideProgressBar();
    }
}
