/*
 * Wraps one WebView and its home page container in a flipper, and keeps the page's state as the
 * WebView reports it. The clients installed in setupWebView update PageState and the shared load
 * state, then forward each event to Controller together with this tab. Loading switches the
 * flipper to the web view, while going home switches back and leaves the page loaded; back steps
 * through history before leaving to home or closing the tab. Page requests for files and
 * permissions wait in fields between the request and the answer, and finished pages may be read as
 * novel chapters for the reader.
 */
package com.tormetra.ebrowser.core.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.entity.PageState;
import com.tormetra.ebrowser.fragment.HomeFragment;
import com.tormetra.ebrowser.fragment.WebFragment;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.ebrowser.view.BrowserWebView;
import com.tormetra.ebrowser.view.BottomMoreMenuBar;
import com.tormetra.ebrowser.webViewVideo.WebVideoDao;
import com.tormetra.ebrowser.webViewVideo.database.VideoDbManager;
import com.tormetra.ebrowser.yuedu.page.PageView;
import com.tormetra.publiccode.bean.chapter.ChapterEntity;
import com.tormetra.publiccode.net.http.request.HttpClient2;
import com.tormetra.publiccode.noveltranscode.FictionBean;
import com.tormetra.publiccode.noveltranscode.NovelMode;
import com.tormetra.publiccode.noveltranscode.NovelTranscoder;
import com.tormetra.publiccode.util.AppPrefs;
import com.tormetra.publiccode.util.WebUtils;

import java.io.File;
import java.util.Map;

/**
 * One browser tab. It owns a ViewFlipper holding its home page container (child 0, where its
 * HomeFragment tagged "home" + hashCode() lives) and its BrowserWebView (child 1), the page state,
 * the pending file-chooser and permission callbacks, and the reader (fiction) state. TabManager
 * creates it; the single WebFragment shows the flipper of the selected tab.
 */
public class Tab {

    /** Load state of the latest page event: 0 nothing loaded, 1 loading, 2 loaded. */
    public static int state = 0;

    /**
     * Child indexes follow the order in which the constructor adds views: the home container
     * first, the web view second.
     */
    private static final int HOME_CHILD = 0;
    private static final int WEB_CHILD = 1;
    /**
     * Package-visible so that Controller, in the same package, can match activity results against
     * it.
     */
    static final int FILE_CHOOSER_CODE = 111;
    /**
     * Request code for the Android permission prompt started by showPermissionDialog.
     */
    private static final int PAGE_PERMISSION_CODE = 5003;

    /**
     * Public and reassignable, which is why isValid checks it for null besides the destroyed flag.
     */
    public BrowserWebView webView;
    /** Set before setScript: the next script (video address) is played at once. */
    public boolean pendingFlag;
    /** Set by the player before it reloads a video page of this tab. */
    public boolean replayingVideo;

    private final Controller controller;
    private final Activity activity;
    private final ViewFlipper flipper;
    private final FrameLayout homeContainer;
    private final PageState pageState;
    /**
     * isPrivate is fixed at construction; isSpecial is recomputed at every page start.
     */
    private final TabState tabState = new TabState();
    private final boolean hasHome;
    /**
     * Never null: a null address becomes the empty string.
     */
    private final String customUrl;
    /**
     * Null until addHomeFragment adds a fragment or TabManager hands one in; destroy sets it back
     * to null.
     */
    private Fragment homeFragment;
    /**
     * Set only by destroy. From then on isValid is false, so loads and navigation return early,
     * and destroy itself runs only once.
     */
    private boolean destroyed;
    /**
     * Read once from the app-wide flag in the constructor; nothing in this class changes it later.
     */
    private boolean adblockOn;
    private boolean visibleState = true;
    private boolean videoPage;
    private String videoUrl;
    private FictionBean fiction;

    /**
     * Pending answer to a pre-API-21 file request for a single Uri. openFileChooser sets it and
     * cancelFileChooser answers it with null.
     */
    private ValueCallback<Uri> fileCallback;
    /**
     * Pending answer to a file request, set by onShowFileChooser; the wrapper clears the field
     * itself when it answers.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Set for a camera capture and cleared for a content chooser, so the result side can tell
     * which of the two was started.
     */
    private Intent captureIntent;
    private String capturePath;
    /**
     * A geolocation prompt waits in this field and the origin field until answerPage answers it.
     */
    private GeolocationPermissions.Callback geolocationCallback;
    private String geolocationOrigin;
    /**
     * A camera or microphone request from the page, waiting for answerPage.
     */
    private PermissionRequest pageRequest;

    /**
     * Flags a tab may carry besides its page state.
     */
    public static class TabState {
        public boolean isPrivate;
        public boolean isSpecial;
    }

    /**
     * hasHome says whether the tab has a home page to go back to; a tab without one (a link
     * opened from the context menu) is closed when it cannot go back any more.
     */
    public Tab(Controller controller, String url, boolean hasHome) {
        this.controller = controller;
        // The activity is taken first because everything below creates views or reads settings
        // with it.
        this.activity = controller.getActivity();
        this.hasHome = hasHome;
        this.customUrl = url == null ? "" : url;
        this.adblockOn = BrowserApplication.isAdblockEnabled;
        // The private flag is set before PageState is built, since PageState takes it.
        this.tabState.isPrivate = BottomMoreMenuBar.incognito;
        this.pageState = new PageState(activity, tabState.isPrivate, url, null);
        flipper = new ViewFlipper(activity);
        homeContainer = new FrameLayout(activity);
        // A generated id makes each tab's container distinct, so the fragment transaction in
        // addHomeFragment adds into this tab's container only.
        homeContainer.setId(View.generateViewId());
        flipper.addView(homeContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView = new BrowserWebView(activity);
        // Settings, clients and bridges are installed before the view joins the flipper and before
        // the first load, so the first page already reports through the clients.
        setupWebView();
        flipper.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The UI learns of the tab before its first load starts.
        BrowserFragmentCallback ui = controller.getFragment();
        if (ui != null) {
            ui.onTabLoaded(this);
        }
        // the reader keeps its place for each tab
        if (controller.getWebFragment() != null) {
            controller.getWebFragment().addNovelInfo();
        }
        // With no address the home page is shown. Its fragment is added later, by loadHome or
        // putInForeground.
        if (url != null) {
            loadUrl(url);
        } else {
            flipper.setDisplayedChild(HOME_CHILD);
        }
    }

    /**
     * Called once, from the constructor. It fixes the view's settings and installs every listener,
     * client and script bridge the tab reacts to.
     */
    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // setMixedContentMode exists only from API 21 onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // A tagged view is a tab's page view; BrowserWebView only handles video on pause/resume
        // for tagged views.
        webView.setTag(this);
        webView.addJsBridge();
        // The page scripts of the menu's "report ad", the ad panel's "block" and the pinch check call
        // back through toApp. A blocked ad (kind 1) is already reported by AdBlockdBottom itself.
        webView.addJavascriptInterface(new Object() {
            @android.webkit.JavascriptInterface
            public void uploadAdInfo(int kind, int unused, String userAgent, String pageUrl) {
                // Only kind 0 opens the ad report screen, passing the page address as "curl";
                // other kinds do nothing here.
                if (kind == 0) {
                    activity.startActivity(new Intent(activity, com.tormetra.ebrowser.UploadAdActivity.class).putExtra("curl", pageUrl));
                }
            }

            @android.webkit.JavascriptInterface
            public void setWebHasViewport(boolean hasViewport) {
                webView.setIsHasViewport(hasViewport);
            }
        }, "toApp");
        // The view checks each address against the block list the server sent (blockurl table).
        webView.setWebVideoDao(new WebVideoDao(VideoDbManager.getInstance().getDatabase(), activity));
        // Applies the saved text zoom and agent mode; resetState applies them again later.
        setTextSize(ConfigPrefs.getFontSize(activity));
        setUserAgentMode(ConfigPrefs.getUaStatus(activity));
        // Downloads are forwarded with this tab and the listener's arguments unchanged.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                controller.onDownloadStart(Tab.this, url, userAgent, contentDisposition, mimetype, contentLength));
        // A long press on an image or a link opens the page's context menu for what was hit.
        webView.setOnLongClickListener(v -> {
            WebView.HitTestResult hit = webView.getHitTestResult();
            // An image or a linked image passes the hit's extra as the image; a plain link passes
            // null as the image and the link as the extra. Other hit types return false, so the
            // view's default long press goes on.
            int type = hit.getType();
            boolean image = type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
            // Also returns false while there is no fragment to show the menu in.
            if ((!image && type != WebView.HitTestResult.SRC_ANCHOR_TYPE) || controller.getFragment() == null) return false;
            controller.getFragment().showContextMenu(webView, image ? hit.getExtra() : null, hit.getExtra(), type);
            return true;
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // An address of another app (not a scheme the browser loads itself) is opened by
                // that app, as the user allows for the page's site; the browser's own addresses
                // pass the view's block check, which shows the blocked page instead of a listed one.
                String scheme = request.getUrl().getScheme();
                // A null scheme counts as the browser's own, and the scheme is lowercased so that
                // "HTTPS" matches "https". When the block check returns false, the WebView loads
                // the address itself.
                if (scheme == null || com.tormetra.publiccode.util.DomainManager.getInstance(activity)
                        .getInternalSchemes(activity.getPackageName()).contains(scheme.toLowerCase())) {
                    return webView.loadErrorPageIfBlocked(request.getUrl().toString());
                }
                // The current page's address goes along for the per-site choice, and returning
                // true keeps the WebView from loading the address.
                com.tormetra.publiccode.util.ExternalOpenDialog.handleUrl(activity, view.getUrl(), request.getUrl().toString(), new java.util.HashMap<>());
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Progress is reset and the error flag cleared before the controller is told, so
                // the controller reads the new page's state.
                super.onPageStarted(view, url, favicon);
                // state is static, so the latest event from any tab overwrites it.
                state = 1;
                pageState.url = url;
                pageState.isLoading = true;
                pageState.isError = false;
                pageState.progress = 0;
                pageState.favicon = favicon;
                tabState.isSpecial = url != null && (url.startsWith("file://") || url.startsWith("about:"));
                // Clears a previous page's error so that the new load isn't shown as failed.
                webView.setIsError(false);
                controller.onPageStarted(Tab.this, view, favicon);
                controller.onProgressChanged(Tab.this, 0);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                state = 2;
                pageState.url = url;
                pageState.isLoading = false;
                pageState.progress = 100;
                // An empty title keeps the one onReceivedTitle already set.
                if (!TextUtils.isEmpty(view.getTitle())) {
                    setTitle(view.getTitle());
                }
                // The player's replay is over once the reloaded page finishes, so media found
                // afterwards is not played at once.
                replayingVideo = false;
                controller.onPageFinished(view);
                controller.onProgressChanged(Tab.this, 100);
                // Records the finished page in the history and refreshes the bars.
                if (Tab.this == controller.getCurrentTab()) {
                    controller.onTabSwitched(Tab.this, false);
                }
                // In novel mode a chapter page opens in the reader, unless the user left the reader on this site.
                if (NovelMode.enabled && url.startsWith("http") && !AppPrefs.isAutoTranscodeBlocked(activity, WebUtils.getHost(url))) {
                    transcode(url);
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // A media file the page loads is played in the app's own player
                // (PhoneUiController.playVideo); a replay asked for by the player starts at once.
                String path = Uri.parse(url).getPath();
                // The extension is tested on the path alone, so a query string doesn't hide it,
                // and in lower case, so "/a/b.MP4" matches while "/a/b.mp4.html" does not. Every
                // match reaches the controller, including repeated loads of the same file.
                if (path != null && path.toLowerCase().matches(".*\\.(mp4|m3u8|mp3|flv|3gp|webm|mov)$")) {
                    android.os.Bundle bundle = new android.os.Bundle();
                    bundle.putString("videoUrl", url);
                    bundle.putBoolean("autoPlay", replayingVideo);
                    controller.playVideo(bundle);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failed main page marks the tab as failed; a failed image or script on the
                // page doesn't.
                if (request.isForMainFrame()) {
                    pageState.isError = true;
                    webView.setIsError(true);
                    controller.onReceivedError();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Kept in PageState so that getProgress and refreshNavigation can report it later.
                pageState.progress = newProgress;
                controller.onProgressChanged(Tab.this, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // setTitle also copies the title into the message field.
                setTitle(title);
            }

            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
                pageState.favicon = icon;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // The tag is set before the controller shows the custom view, and cleared before
                // it hides it, so isVideoFullscreen is already correct during those calls.
                webView.setFullscreenTag(true);
                controller.onShowCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                webView.setFullscreenTag(false);
                controller.hideCustomView();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // The origin is kept because the geolocation answer has to name it.
                geolocationOrigin = origin;
                geolocationCallback = callback;
                showPermissionDialog();
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                pageRequest = request;
                showPermissionDialog();
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // An earlier request that is still waiting is answered with null first, so the
                // page isn't left waiting on it.
                if (filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                // Controller.onActivityResult answers through getFilePathCallback() and leaves it
                // set; the request is pending only until answered, so it is dropped then.
                filePathCallback = new ValueCallback<Uri[]>() {
                    @Override
                    public void onReceiveValue(Uri[] value) {
                        // The field is cleared only if it still holds this wrapper, so a late
                        // answer to an old request can't drop a newer one.
                        if (filePathCallback == this) {
                            filePathCallback = null;
                        }
                        callback.onReceiveValue(value);
                    }
                };
                String[] types = params.getAcceptTypes();
                String type = types != null && types.length > 0 && !TextUtils.isEmpty(types[0]) ? types[0] : "*/*";
                // Returning true tells the WebView that the request is being handled and will be
                // answered.
                return startFileChooser(type, params.isCaptureEnabled());
            }

            // Called by WebView before API 21; not part of the public WebChromeClient API.
            public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
                fileCallback = callback;
                startFileChooser(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType, !TextUtils.isEmpty(capture));
            }
        });
    }

    /**
     * Starts the camera when the page asks for a capture, otherwise a content chooser. The result
     * comes back to Controller.onActivityResult with request code 111, which reads the capture
     * path (empty for the chooser) and the pending callbacks.
     */
    private boolean startFileChooser(String acceptType, boolean capture) {
        try {
            if (capture && acceptType.startsWith("image")) {
                File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // The current time in milliseconds names the file, so successive captures don't
                // overwrite each other.
                File file = new File(dir, System.currentTimeMillis() + ".jpg");
                capturePath = file.getAbsolutePath();
                Uri output = Build.VERSION.SDK_INT >= 24
                        ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file)
                        : Uri.fromFile(file);
                captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
                // Lets the camera app write into the output Uri.
                captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                activity.startActivityForResult(captureIntent, FILE_CHOOSER_CODE);
            } else {
                // Cleared so that the result side doesn't take a chooser result for an earlier
                // capture.
                capturePath = null;
                captureIntent = null;
                Intent content = new Intent(Intent.ACTION_GET_CONTENT);
                content.addCategory(Intent.CATEGORY_OPENABLE);
                content.setType(acceptType);
                activity.startActivityForResult(Intent.createChooser(content, null), FILE_CHOOSER_CODE);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            cancelFileChooser();
            return false;
        }
    }

    // 页面的选择文件请求以空结果作答
    private void cancelFileChooser() {
        // Both request kinds are answered with null and dropped, so the page can ask again.
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
        if (fileCallback != null) {
            fileCallback.onReceiveValue(null);
            fileCallback = null;
        }
    }

    // ---- views ----

    public ViewFlipper getFlipper() {
        return flipper;
    }

    public BrowserWebView getWebView() {
        return webView;
    }

    /**
     * The web view is also the container the reader's PageView is added into.
     */
    public BrowserWebView getWebViewContainer() {
        // The same object as getWebView.
        return webView;
    }

    /**
     * The one WebFragment of the browser page, which shows this tab's flipper and the reader.
     */
    public WebFragment getFragment() {
        return controller.getWebFragment();
    }

    public void setHomeFragment(Fragment fragment) {
        this.homeFragment = fragment;
    }

    // ---- state ----

    public PageState getPageState() {
        return pageState;
    }

    /**
     * The same object as getPageState.
     */
    public PageState getPageInfo() {
        return pageState;
    }

    public TabState getTabState() {
        return tabState;
    }

    public int getProgress() {
        return pageState.progress;
    }

    public boolean isValid() {
        return !destroyed && webView != null;
    }

    public boolean isAdblockOn() {
        return adblockOn;
    }

    public boolean isPrivate() {
        return tabState.isPrivate;
    }

    public boolean isHomePage() {
        // Home means the home container is displayed, whatever the web view still holds; a page
        // kept behind the home page doesn't count.
        return flipper.getDisplayedChild() == HOME_CHILD;
    }

    public boolean isHome() {
        return isHomePage();
    }

    public boolean isBlankPage() {
        String url = getUrl();
        // For example, the home page, an empty address and about:blank are all blank, while a
        // loaded http page shown in the web view is not.
        return isHomePage() || TextUtils.isEmpty(url) || "about:blank".equals(url);
    }

    public void setVisibleState(boolean visible) {
        this.visibleState = visible;
    }

    public String getUrl() {
        // Falls back to the address loadUrl stored, which covers the time before the WebView
        // reports one.
        if (webView != null && webView.getUrl() != null) {
            return webView.getUrl();
        }
        return pageState.url;
    }

    public String getOriginalUrl() {
        if (webView != null && webView.getOriginalUrl() != null) {
            return webView.getOriginalUrl();
        }
        return getUrl();
    }

    public String getTitle() {
        // A title from the page events wins. Otherwise the WebView's own title is used, or null
        // when there is no view.
        if (!TextUtils.isEmpty(pageState.title)) {
            return pageState.title;
        }
        return webView != null ? webView.getTitle() : null;
    }

    public void setTitle(String title) {
        // The message field always mirrors the title.
        pageState.title = title;
        pageState.message = title;
    }

    /**
     * The address the tab was opened with, or "".
     */
    public String getCustomUrl() {
        return customUrl;
    }

    /**
     * The address of the page in the web view, or "" when it has none.
     */
    public String getHint() {
        // Unlike getUrl, this has no fallback to the stored address.
        String url = webView != null ? webView.getUrl() : null;
        return url == null ? "" : url;
    }

    // ---- loading and navigation ----

    private void showWeb() {
        // The controller hears of the switch only when the displayed child actually changes, and
        // only for the current tab.
        if (flipper.getDisplayedChild() != WEB_CHILD) {
            flipper.setDisplayedChild(WEB_CHILD);
            if (this == controller.getCurrentTab()) {
                controller.onTabSelected(this);
            }
        }
        // Made visible every time, since hideWebView may have hidden it.
        webView.setVisibility(View.VISIBLE);
    }

    public void loadUrl(String url) {
        // A destroyed tab or a null address loads nothing.
        if (!isValid() || url == null) {
            return;
        }
        showWeb();
        // Stored before the load so that getUrl has the address before the WebView does.
        pageState.url = url;
        // The image mode is read again at each load, so a changed setting applies from the next
        // page.
        applyImageMode();
        webView.loadUrl(url);
    }

    public void loadUrl(String url, Map<String, String> headers) {
        loadUrlWithHeaders(url, headers);
    }

    public void loadUrlWithHeaders(String url, Map<String, String> headers) {
        // Null headers fall back to the plain load.
        if (headers == null) {
            loadUrl(url);
            return;
        }
        if (!isValid() || url == null) {
            return;
        }
        showWeb();
        pageState.url = url;
        applyImageMode();
        webView.loadUrl(url, headers);
    }

    public void openUrl(String url) {
        loadUrl(url);
    }

    public void openUrl(String url, Map<String, String> headers) {
        loadUrlWithHeaders(url, headers);
    }

    public void reload() {
        if (!isValid()) {
            return;
        }
        // On the home page, a reload refreshes the home labels and leaves the web view alone.
        if (isHomePage()) {
            controller.refreshHomeLabels();
        } else {
            applyImageMode();
            webView.reload();
        }
    }

    /**
     * The menu's no-image mode (AppPrefs image show type), taken up by each load: "2" loads no
     * images, "1" loads them on Wi-Fi only, any other value loads them.
     */
    private void applyImageMode() {
        String type = AppPrefs.getImageShowType(activity);
        // Boolean.TRUE.equals counts a null result like false, so with "1" images are blocked
        // whenever the network kind isn't TRUE.
        boolean block = "2".equals(type)
                || ("1".equals(type) && !Boolean.TRUE.equals(WebUtils.getActiveNetworkKind(activity)));
        webView.getSettings().setBlockNetworkImage(block);
    }

    /**
     * Loads the page again, preferring cached content (after the storage permission came back).
     */
    public void reloadFromCache() {
        if (!isValid() || isHomePage()) {
            return;
        }
        // The cache mode goes back to the default right after the reload call, so later loads
        // follow the normal cache rules.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.reload();
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /**
     * Shows the tab's home page; the web page stays in the web view for goForward.
     */
    public void loadHome() {
        if (!isValid()) {
            return;
        }
        // Stops the page's load so it doesn't keep running behind the home page.
        webView.stopLoading();
        if (flipper.getDisplayedChild() != HOME_CHILD) {
            flipper.setDisplayedChild(HOME_CHILD);
            if (this == controller.getCurrentTab()) {
                controller.onTabSelected(this);
            }
        }
        // The home fragment is created lazily, on the first visit home.
        if (homeFragment == null) {
            addHomeFragment();
        }
    }

    /**
     * Whether the tab can act on the back key: a page with history or the home page (where back
     * leaves the browser). False means navigateBack decides.
     */
    public boolean canGoBack() {
        // For example, this is true on the home page even with no history, and false on the first
        // page of a tab.
        return isValid() && (isHomePage() || webView.canGoBack());
    }

    /**
     * Whether the web page shown has history to go back to.
     */
    public boolean hasHistory() {
        return isValid() && !isHomePage() && webView.canGoBack();
    }

    public void goBack() {
        if (!isValid()) {
            return;
        }
        // History comes first. On the first page, navigateBack takes over; on the home page,
        // nothing happens.
        if (hasHistory()) {
            webView.goBack();
        } else if (!isHomePage()) {
            navigateBack();
        }
    }

    /**
     * Back from the first page of the tab: to its home page, or closes a tab that has none.
     */
    public void navigateBack() {
        if (!isValid()) {
            return;
        }
        if (hasHome) {
            loadHome();
        } else {
            // A tab without a home page is closed by its index in the tab list.
            controller.closeTab(controller.getTabManager().indexOfTab(this));
        }
    }

    public void goForward() {
        if (!isValid()) {
            return;
        }
        if (isHomePage()) {
            // From home, forward returns to the page still held in the web view. A null address
            // means nothing was loaded, so home stays.
            if (webView.getUrl() != null) {
                showWeb();
            }
        } else if (webView.canGoForward()) {
            webView.goForward();
        }
    }

    public void refreshNavigation() {
        // Sends the stored progress again so the bars redraw.
        controller.onProgressChanged(this, pageState.progress);
    }

    public void refreshSelected() {
        BrowserFragmentCallback ui = controller.getFragment();
        if (ui != null && isValid()) {
            ui.onTabUpdated(this, false);
        }
    }

    public void updatePage() {
        BrowserFragmentCallback ui = controller.getFragment();
        if (ui != null && isValid()) {
            ui.updateBars(this);
        }
    }

    public void openNewTab() {
        controller.openNewTab();
    }

    // ---- settings ----

    public void setTextSize(int size) {
        if (webView != null) {
            // setTextZoom takes a percentage, so 100 is normal size and 120 is a fifth larger.
            webView.getSettings().setTextZoom(size);
        }
    }

    /**
     * 1 the phone agent, 2 the desktop agent, 3 the custom agent text from the settings.
     */
    public void setUserAgentMode(int mode) {
        if (webView == null) {
            return;
        }
        String ua;
        // Mode 3 with no custom text, and any other mode, fall back to the phone agent.
        if (mode == 2) {
            ua = WebUtils.getPcUserAgent(activity);
        } else if (mode == 3 && !TextUtils.isEmpty(ConfigPrefs.getCustomizeData(activity))) {
            ua = ConfigPrefs.getCustomizeData(activity);
        } else {
            ua = WebUtils.getUserAgent(activity);
        }
        // Set only when it differs from the current agent; a null agent leaves the current one in
        // place.
        if (ua != null && !ua.equals(webView.getSettings().getUserAgentString())) {
            webView.getSettings().setUserAgentString(ua);
        }
    }

    /**
     * Applies the saved text size and agent again, e.g. after a theme change.
     */
    public void resetState() {
        setTextSize(ConfigPrefs.getFontSize(activity));
        setUserAgentMode(ConfigPrefs.getUaStatus(activity));
    }

    public void clearCacheDb() {
        if (webView != null) {
            // false keeps the disk cache files; only the in-memory cache is cleared.
            webView.clearCache(false);
        }
    }

    /**
     * Reloads the page shown so that newly downloaded ad-block rules take effect.
     */
    public void reloadForAdblockRules() {
        if (isValid() && !isHomePage()) {
            webView.reload();
        }
    }

    // ---- scrolling and lifecycle ----

    public void resetScroll() {
        if (webView != null) {
            webView.resetScroll();
        }
    }

    public void pauseScroll() {
        if (webView != null) {
            // Any fling in progress stops before nested scrolling is turned off; resumeScroll
            // turns it back on.
            webView.stopNestedScroll();
            webView.setNestedScrollingEnabled(false);
        }
    }

    public void resumeScroll() {
        if (webView != null) {
            webView.setNestedScrollingEnabled(true);
        }
    }

    public void hideWebView() {
        if (webView != null) {
            webView.setVisibility(View.INVISIBLE);
        }
    }

    public void pauseTab() {
        if (webView != null) {
            webView.onPause();
        }
    }

    public void resumeTab() {
        // A destroyed tab isn't shown or resumed again.
        if (webView != null && !destroyed) {
            webView.setVisibility(View.VISIBLE);
            webView.onResume();
        }
    }

    public void pauseWebView() {
        if (webView != null) {
            // pauseTimers pauses layout, parsing and script timers for every WebView in the app,
            // not just this one.
            webView.onPause();
            webView.pauseTimers();
        }
    }

    /**
     * Frees what a tab left long in the background holds: its load and its paused page.
     */
    public void release() {
        if (webView != null) {
            // Loading stops before the pause, so the page does no more network work while in the
            // background.
            webView.stopLoading();
            webView.onPause();
            webView.freeMemory();
        }
    }

    private FragmentManager fragmentManager() {
        // The activity must be a FragmentActivity, or this cast throws.
        return ((FragmentActivity) activity).getSupportFragmentManager();
    }

    private String homeTag() {
        // This class doesn't override hashCode, so the tag stays the same for the tab's whole
        // life.
        return "home" + hashCode();
    }

    /**
     * The home fragment goes into the home container once that is in the window, because the
     * fragment manager finds containers through the activity.
     */
    private void addHomeFragment() {
        // A tab without a home page, or a destroyed one, gets no fragment.
        if (!hasHome || destroyed) {
            return;
        }
        // A fragment already added under this tab's tag is adopted rather than added a second
        // time.
        if (fragmentManager().findFragmentByTag(homeTag()) != null) {
            homeFragment = fragmentManager().findFragmentByTag(homeTag());
            return;
        }
        if (homeContainer.isAttachedToWindow()) {
            homeFragment = HomeFragment.newInstance(controller, this);
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state. The cost is that the add is lost if that saved state is later restored.
            fragmentManager().beginTransaction().add(homeContainer.getId(), homeFragment, homeTag()).commitAllowingStateLoss();
        } else {
            homeContainer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // The listener removes itself at the first attach. The null check skips the
                    // add if another path created the fragment in the meantime.
                    homeContainer.removeOnAttachStateChangeListener(this);
                    if (homeFragment == null) {
                        addHomeFragment();
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                }
            });
        }
    }

    /**
     * Called by TabManager when the tab becomes the selected one; home is its home fragment if it
     * exists yet.
     */
    public void putInForeground(HomeFragment home) {
        // A fragment handed in replaces the stored one; without one, a missing fragment is added.
        if (home != null) {
            homeFragment = home;
        } else if (homeFragment == null) {
            addHomeFragment();
        }
        // The view is resumed before the UI is told the tab is loaded.
        resumeTab();
        BrowserFragmentCallback ui = controller.getFragment();
        if (ui != null) {
            ui.onTabLoaded(this);
        }
    }

    /**
     * Called by TabManager when another tab is selected or this one is removed.
     */
    public void putInBackground(HomeFragment home) {
        if (home != null) {
            homeFragment = home;
        }
        // Stops any fling so the hidden page doesn't keep scrolling.
        webView.stopNestedScroll();
        pauseTab();
    }

    /**
     * Called by TabManager after removing the tab: drops its home fragment and its web view.
     */
    public void destroy(Fragment home) {
        // A second call returns at once, so the fragment removal and view teardown run only once.
        if (destroyed) {
            return;
        }
        destroyed = true;
        // A fragment handed in takes precedence over the stored one.
        Fragment fragment = home != null ? home : homeFragment;
        if (fragment != null) {
            fragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
        homeFragment = null;
        // Waiting file requests are answered with null before the view goes away.
        cancelFileChooser();
        // The flipper leaves whatever view holds it, then drops its own children.
        if (flipper.getParent() instanceof ViewGroup) {
            ((ViewGroup) flipper.getParent()).removeView(flipper);
        }
        flipper.removeAllViews();
        webView.stopLoading();
        // The clients are removed first, so no more page events reach the controller from a tab
        // being torn down.
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
    }

    // ---- file chooser ----

    public ValueCallback<Uri> getFileCallback() {
        return fileCallback;
    }

    public ValueCallback<Uri[]> getFilePathCallback() {
        return filePathCallback;
    }

    public Intent getCaptureIntent() {
        return captureIntent;
    }

    public String getCapturePath() {
        return capturePath;
    }

    // ---- page permissions ----

    /**
     * Asks for the Android permissions a page requested (location, camera, microphone); the
     * answer comes back through onRequestPermissionsResult.
     */
    public void showPermissionDialog() {
        // Geolocation goes first. If a camera or microphone request is also waiting, it stays
        // pending until a later call after the location answer.
        String[] permissions = null;
        if (geolocationCallback != null) {
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        } else if (pageRequest != null) {
            permissions = pagePermissions(pageRequest.getResources());
        }
        if (permissions == null) {
            return;
        }
        boolean granted = true;
        for (String permission : permissions) {
            // One missing permission is enough to ask for the whole set.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (granted) {
            // When everything is already granted, the page is answered at once without a prompt.
            answerPage(true);
        } else {
            ActivityCompat.requestPermissions(activity, permissions, PAGE_PERMISSION_CODE);
        }
    }

    private String[] pagePermissions(String[] resources) {
        boolean camera = false;
        boolean audio = false;
        // Only camera and microphone resources map to Android permissions; other resources add
        // none.
        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                camera = true;
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                audio = true;
            }
        }
        if (camera && audio) {
            return new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        } else if (camera) {
            return new String[]{Manifest.permission.CAMERA};
        } else if (audio) {
            return new String[]{Manifest.permission.RECORD_AUDIO};
        }
        // Returns an empty array when the page asked for neither.
        return new String[0];
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the prompt is dismissed, counts as refused, and so does any
        // single refusal.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        answerPage(granted);
    }

    private void answerPage(boolean granted) {
        if (geolocationCallback != null) {
            // The third argument, false, means the answer isn't remembered, so the page will ask
            // again next time.
            geolocationCallback.invoke(geolocationOrigin, granted, false);
            geolocationCallback = null;
            geolocationOrigin = null;
        } else if (pageRequest != null) {
            if (granted) {
                // A grant gives the page every resource it asked for.
                pageRequest.grant(pageRequest.getResources());
            } else {
                pageRequest.deny();
            }
            // Each request is answered once and then dropped.
            pageRequest = null;
        }
    }

    // ---- video ----

    public boolean isVideoPage() {
        return videoPage;
    }

    public void showVideo() {
        videoPage = true;
    }

    public void hideVideo() {
        videoPage = false;
    }

    public boolean isVideoFullscreen() {
        // Reads the fullscreen tag that onShowCustomView sets and onHideCustomView clears.
        return webView != null && webView.getFullscreenTag();
    }

    public boolean isPlayingVideo() {
        return webView != null && webView.getMyJzvdStd() != null;
    }

    public void setVideoUrl(String url) {
        this.videoUrl = url;
    }

    /**
     * Takes the video address found for the page; with pendingFlag set it is played at once.
     */
    public void setScript(String url) {
        setVideoUrl(url);
        // Only a non-empty address uses up pendingFlag; an empty one leaves it set for the next
        // address.
        if (pendingFlag && !TextUtils.isEmpty(url)) {
            pendingFlag = false;
            // The video address itself is loaded in this tab.
            loadUrl(videoUrl);
        }
    }

    // ---- reader (fiction) ----

    public FictionBean getFictionBean() {
        return fiction;
    }

    /**
     * The reader has shown this chapter to its end: the next chapter's page is loaded (and
     * transcoded when it has finished); without one the reader is told the book has ended.
     */
    public void setFiction(FictionBean fiction) {
        this.fiction = fiction;
        // The page loaded here comes back through onPageFinished, which transcodes it when novel
        // mode is on.
        if (!TextUtils.isEmpty(fiction.getNextUrl())) {
            loadUrl(fiction.getNextUrl());
        } else {
            getFragment().onChapterLoadResult(1);
        }
    }

    /**
     * Reads the chapter on the page at url and hands it to the reader, which opens with it if it
     * isn't open; a failed read tells the open reader that loading failed.
     */
    private void transcode(final String url) {
        HttpClient2.requestWithFallback(activity, url, html -> {
            FictionBean chapter = NovelTranscoder.transcode(url, html);
            // A page that doesn't read as a chapter is ignored, and the reader isn't told.
            if (chapter == null) {
                return;
            }
            // The chapter is stored and given to the reader before loadBook, which runs only when
            // the reader isn't open yet.
            fiction = chapter;
            getFragment().openFiction(chapter, null, this);
            if (!NovelMode.isReading) {
                getFragment().loadBook(true);
            }
        }, error -> {
            // A failed read matters only while the reader is open, which then gets result 2.
            if (NovelMode.isReading) {
                getFragment().onChapterLoadResult(2);
            }
        });
    }

    /**
     * The reader's page view inside the web view container, added the first time it is needed.
     */
    public PageView getPageView() {
        // The first PageView child is reused, so at most one is added to each web view.
        for (int i = 0; i < webView.getChildCount(); i++) {
            if (webView.getChildAt(i) instanceof PageView) {
                return (PageView) webView.getChildAt(i);
            }
        }
        PageView pageView = new PageView(activity);
        // The web view is scrolled to the top first, so the page view covers what is on screen.
        webView.scrollTo(0, 0);
        webView.addView(pageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return pageView;
    }

    /**
     * The tab leaves the reader: its page view goes and novel mode ends.
     */
    public void clearReadState() {
        fiction = null;
        // NovelMode.enabled is app-wide, so leaving the reader in one tab ends novel mode in all
        // of them.
        NovelMode.enabled = false;
        // Walks backwards so that a removal doesn't shift children not yet checked.
        for (int i = webView.getChildCount() - 1; i >= 0; i--) {
            if (webView.getChildAt(i) instanceof PageView) {
                webView.removeViewAt(i);
            }
        }
    }

    public void selectChapter(ChapterEntity chapter) {
        // A null chapter, or one without a link, loads nothing.
        if (chapter != null && !TextUtils.isEmpty(chapter.getLink())) {
            loadUrl(chapter.getLink());
        }
    }

    /**
     * Loads the reader's current chapter page again, for the transcoder to read the next one.
     */
    public void reloadNext() {
        if (fiction != null && !TextUtils.isEmpty(fiction.getCurrentUrl())) {
            // Posted to the view's queue, so the load runs after the current call returns, and
            // fiction is read at the time it runs.
            webView.post(() -> loadUrl(fiction.getCurrentUrl()));
        } else if (webView != null) {
            webView.post(() -> webView.reload());
        }
    }
}
