/*
 * Extends the ad-blocking WebView with nested vertical scrolling, a replaceable text-selection
 * menu, a blocked-address check before each load, video pause and resume handling, and touch
 * tracking for taps, pinches and drags. Touch moves feed nested pre-scroll through a lazily made
 * helper, while page scripts run through evaluateJs. A selection-menu click runs a script that
 * reports the selected text back through the JSInterface bridge to an ActionSelectListener. The
 * static touch-down position and current action mode are shared by every instance, and several
 * BrowserApplication flags steer behaviour. setWebVideoDao, addJsBridge and setController must be
 * called before the features that use them work.
 */
package com.tormetra.ebrowser.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;

import cn.jzvd.Jzvd;
import cn.jzvd.JZDataSource;

import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.callback.ActionSelectListener;
import com.tormetra.ebrowser.core.controller.PhoneUiController;
import com.tormetra.ebrowser.core.controller.BrowserFragmentCallback;
import com.tormetra.ebrowser.utils.AppPrefs;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.ebrowser.webViewVideo.MyJzvdStd;
import com.tormetra.ebrowser.webViewVideo.WebVideoDao;
import com.tormetra.publiccode.noveltranscode.NovelMode;
import com.tormetra.publiccode.util.ErrorReporter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.adblockplus.libadblockplus.android.webview.AdblockWebView;

public class BrowserWebView extends AdblockWebView implements NestedScrollingChild {

    /**
     * Only stored and read back through setIsError and getIsError; nothing in this class acts on
     * it.
     */
    private boolean isError = false;
    /**
     * Titles shown in place of the selection menu when that menu carries the text-assist item;
     * setUrlActionList replaces the reference itself.
     */
    List<String> urlActionList = new ArrayList<>();
    ActionSelectListener actionSelectListener;

    /**
     * Static, so every instance overwrites these on ACTION_DOWN; updateHitArea reads them to
     * locate the last press.
     */
    public static float touchDownRawX;  //X位置
    public static float touchDownRawY;  //Y位置
    /**
     * Last mode handed out by customizeActionMode, shared across instances; finishActionMode
     * closes and clears it.
     */
    static ActionMode currentActionMode;

    public BrowserWebView(Context context) {
        super(context);
        init(context);
    }

    public BrowserWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setIsError(boolean isError) {
        this.isError = isError;
    }

    /**
     * The pre-draw listener runs before every draw and returns true, so drawing is never cancelled
     * by it.
     */
    public void init(Context context) {
        this.context = context;
        final ViewTreeObserver observer = getViewTreeObserver();
        observer.addOnPreDrawListener(() -> updateMeasuredHeight());
    }

    /**
     * Caches the first non-zero measured height; once set it is kept even if the view is later
     * resized.
     */
    private boolean updateMeasuredHeight() {
        if (measuredHeight == 0) {
            measuredHeight = getMeasuredHeight();
        }
        return true;
    }

    private NestedScrollingChildHelper scrollingChildHelper;

    private WebVideoDao webVideoDao;
    private MyJzvdStd myJzvdStd;
    private boolean fullscreenTag = false;
    private PhoneUiController controller;
    private RelativeLayout layout;
    private ScrollChangedListener scrollChangedListener;

    private Context context;
    private int lastX; //触摸点X
    private int lastRawY; //触摸点Y
    private float touchDownX; //按下时X坐标
    private long touchDownTime; //按下时时间戳
    private int measuredHeight;
    private boolean destroyed;

    public interface ScrollChangedListener {
        void onScrollChanged(int left, int top, int oldLeft, int oldTop);
    }

    /**
     * Created on first use with nested scrolling switched on, so every nested-scroll override
     * below works even if setNestedScrollingEnabled was never called.
     */
    private NestedScrollingChildHelper getScrollingChildHelper() {
        if (scrollingChildHelper == null) {
            scrollingChildHelper = new NestedScrollingChildHelper(this);
            scrollingChildHelper.setNestedScrollingEnabled(true);
        }
        return scrollingChildHelper;
    }

    public boolean getIsError() {
        return this.isError;
    }

    public void showController() {
        setControllerVisible(true);
    }

    /**
     * With no controller set this does nothing.
     */
    public void setControllerVisible(boolean isVisible) {
        BrowserFragmentCallback controller = this.controller;
        if (controller != null) {
            controller.showTitlePanel(isVisible);
        }
    }

    public void hideController() {
        setControllerVisible(false);
    }

    public void setMyJzvdStd(MyJzvdStd myJzvdStd) {
        this.myJzvdStd = myJzvdStd;
    }

    public MyJzvdStd getMyJzvdStd() {
        return myJzvdStd;
    }

    public void setFullscreenTag(boolean fullscreenTag) {
        this.fullscreenTag = fullscreenTag;
    }

    public boolean getFullscreenTag() {
        return fullscreenTag;
    }

    /**
     * Scans the menu for an item titled "复制" (the last match wins) and for the text-assist item.
     * Only when text-assist is present is the menu cleared and rebuilt from urlActionList, reusing
     * the copy item's group, id and order, or fixed ids without one. For example, a list of
     * "Search" and "Translate" yields two items; tapping "Translate" runs the selection script
     * with that title, and the text later arrives at JsBridge.callback. When text-assist is
     * absent, every listener returns false so the system handles the click.
     */
    private ActionMode customizeActionMode(ActionMode mode) {
        MenuItem copyMenu;
        boolean isTextChoice;
        if (mode != null) {
            Menu menu = mode.getMenu();
            currentActionMode = mode;
            isTextChoice = false;
            copyMenu = null;
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).toString().equals("复制")) {
                    copyMenu = menu.getItem(i);
                }
                if (menu.getItem(i).getItemId() == android.R.id.textAssist) {
                    isTextChoice = true;
                }
            }
            if (isTextChoice) {
                menu.clear();

                for (int i = 0; i < urlActionList.size(); i++) {
                    try {
                        if (copyMenu == null) {
                            menu.add(34078857, 34078855, 0, urlActionList.get(i));
                        } else {
                            menu.add(copyMenu.getGroupId(), copyMenu.getItemId(), copyMenu.getOrder(), urlActionList.get(i));
                        }
                    } catch (Exception e) {
                        ErrorReporter.report(context, e);
                    }
                }

            }
            for (int i = 0; i < menu.size(); i++) {
                // The loop values are copied into effectively final locals so the anonymous
                // listener can capture them.
                boolean tempTag = isTextChoice;
                int finalI = i;
                menu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (!tempTag) {
                            return false;
                        }
                        // Looks up the item at the captured index in the live menu rather than the
                        // clicked item, so the copy item keeps its default handling.
                        if (menu.getItem(finalI).getTitle().equals("复制")) {
                            return false;
                        } else {
                            evaluateSelectedText((String) item.getTitle());
                            finishActionMode();
                        }
                        return true;
                    }
                });
            }

        }
        // Assigned even when the mode is null, so a failed start leaves no stale mode for
        // finishActionMode.
        currentActionMode = mode;
        return mode;
    }

    /**
     * Builds a self-invoking script that reads the selection through three fallback browser APIs
     * and hands text and title to JSInterface.callback; without addJsBridge that object does not
     * exist in the page.
     */
    private void evaluateSelectedText(String textTitle) {
        String js =
                "(function getSelectedText() {" +
                        "var txt;" +
                        "var title = \"" + textTitle + "\";" +
                        "if (window.getSelection) {txt = window.getSelection().toString();}" +
                        " else if (window.document.getSelection) {txt = window.document.getSelection().toString();}" +
                        " else if (window.document.selection) {txt = window.document.selection.createRange().text;}" +
                        "JSInterface.callback(txt,title);" +
                        "})()";
        evaluateJs(js);
    }

    /**
     * Clearing after finish makes a second call a no-op.
     */
    private void finishActionMode() {
        if (currentActionMode != null) {
            currentActionMode.finish();
            currentActionMode = null;
        }
    }

    /**
     * Both overloads pass the system's mode through customizeActionMode, so primary and floating
     * modes get the same menu handling.
     */
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback) {
        ActionMode mode = super.startActionMode(callback);
        return customizeActionMode(mode);
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        ActionMode mode = super.startActionMode(callback, type);
        return customizeActionMode(mode);
    }

    public void setUrlActionList(List<String> actionList) {
        this.urlActionList = actionList;
    }

    public void setActionSelectListener(ActionSelectListener actionSelectListener) {
        this.actionSelectListener = actionSelectListener;
    }

    /**
     * The flag makes both loadUrl overloads return early once the view has been destroyed.
     */
    @Override
    public void destroy() {
        destroyed = true;
        super.destroy();
    }

    /**
     * Each nested-scroll method delegates to the shared helper, which tracks the parent and the
     * active axes.
     */
    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return getScrollingChildHelper().dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return getScrollingChildHelper().dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return getScrollingChildHelper().dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return getScrollingChildHelper().dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return getScrollingChildHelper().hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return getScrollingChildHelper().isNestedScrollingEnabled();
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        getScrollingChildHelper().setNestedScrollingEnabled(enabled);
    }

    /**
     * Checks run in order: a destroyed view loads nothing, then a blocked address gets the local
     * error page instead of the network load.
     */
    @Override
    public void loadUrl(String url) {
        if (destroyed) {
            return;
        }
        if (!loadErrorPageIfBlocked(url)) {
            super.loadUrl(url);
        }
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (destroyed) {
            return;
        }
        // Only this overload asks the controller to hide the keyboard before loading.
        BrowserFragmentCallback controller = this.controller;
        if (controller != null) {
            controller.hideKeyboardFor(null);
        }
        if (!loadErrorPageIfBlocked(url)) {
            super.loadUrl(url, additionalHttpHeaders);
        }
    }

    /**
     * 加载指定的页面, 如果是网址屏蔽地址, 自动拦截
     *
     * @param url 加载地址, 可任意地址, 包括屏蔽地址
     * @return true 拦截成功, 否则 false
     */
    public boolean loadErrorPageIfBlocked(String url) {
        // Starts false, so if the lookup throws, including when no DAO has been set, the caller
        // goes on to load the address normally.
        boolean isBlocked = false;
        //处理屏蔽视频地址问题
        try {
            // The tab hands the DAO on when it makes the view (Tab.setupWebView).
            isBlocked = webVideoDao.hasBlockedUrl(url);
            if (isBlocked) {
                String html =
                        "<!DOCTYPE html>\n" +
                        "<html>\n" +
                        "<head>\n" +
                        "  <meta charset=\"utf-8\">\n" +
                        "  <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=1.0, user-scalable=no\" />\n" +
                        "\n" +
                        "  <title>pageError</title>\n" +
                        "</head>\n" +
                        "<body>" +
                        "<div style=\"text-align:center;height:300px;line-height:300px\">无法访问</div>" +
                        "</body></html>";

                // Using the requested address as base URL makes the view report that address while
                // showing the placeholder page.
                loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isBlocked;
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        return super.onNestedPreFling(target, velocityX, velocityY);
    }

    /**
     * Video handling only runs for a tagged view. A non-mp3 source triggers checkPendingResume,
     * and the current player's progress is saved if it is a MyJzvdStd. Any exception here is
     * printed and swallowed, so pausing the page never fails.
     */
    @Override
    public void onPause() {
        super.onPause();
        //暂停对应的视频
        try {
            if (getTag() != null) {
                Jzvd jzvd = Jzvd.CURRENT_JZVD;
                JZDataSource dataSource = jzvd.jzDataSource;
                if (dataSource != null && !dataSource.getCurrentUrl().toString().contains("mp3")) {
                    MyJzvdStd.checkPendingResume();
                }
                // 只是从可见变成不可见的时候保存一下播放进度
                if (jzvd instanceof MyJzvdStd) {
                    ((MyJzvdStd) jzvd).saveVideoProgress(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        try {
            // Kept in its own try so a failure in the base resume still lets the video handling
            // below run.
            super.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        /**
         * 网页前后台切换时处理视频
         */
        try {
            // 当浏览器setTag
            if (getTag() != null) {
                // The current video is paused first; replay is then checked on the current
                // MyJzvdStd, or on this view through the static helper when there is none.
                MyJzvdStd.pauseCurrentVideo();
                //优先判断当前Jzvd
                Jzvd jzvd = Jzvd.CURRENT_JZVD;
                if (jzvd != null && jzvd instanceof MyJzvdStd) {
                    ((MyJzvdStd) jzvd).checkReplayUrl();
                } else {
                    MyJzvdStd.checkVideoUrlReplay(this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In novel mode every scroll is undone and the title panel hidden, and the listener is not
     * told about it; otherwise the listener receives every change.
     */
    @Override
    protected void onScrollChanged(int l, int t, int lold, int told) {
        super.onScrollChanged(l, t, lold, told);
        if (NovelMode.enabled) {
            scrollTo(0, 0);
            resetScroll();
            return;
        }
        // When the page is at the top, the navigation is shown unless full-screen mode is on, and the
        // tab is flagged as current.
        if (getScrollY() == 0) {
            BrowserFragmentCallback controller = this.controller;
            if (controller != null) {
                if (!BrowserApplication.isFullscreen) {
                    controller.showTitlePanel(true);
                }
                this.controller.setTabVisibleState(true);
            }
        }
        if (this.scrollChangedListener != null) {
            this.scrollChangedListener.onScrollChanged(l, t, lold, told);
        }
    }

    @Override
    public void onStopNestedScroll(View child) {
        super.onStopNestedScroll(child);
    }

    /**
     * Calls the page's preview_view function with the literal true or false.
     */
    public void setPreviewView(boolean value) {
        String js = "preview_view(" + value + ")";
        String temp = "previewView:  " + value;
        evaluateJs(js);

    }


    /**
     * Horizontal position read at ACTION_UP for tap detection.
     */
    private float touchX; //触摸点X
    /**
     * Reused on every move so nested pre-scroll dispatch allocates no arrays.
     */
    private final int[] nestedOffset = new int[2];
    private final int[] nestedConsumed = new int[2];
    /**
     * -1 means no scale has been recorded yet, and the zoom script on release is skipped until
     * setScaleNum supplies one.
     */
    private float scaleNum = -1f;
    private boolean clicked = false;
    private boolean pinching = false;
    /**
     * Finger positions from the previous two-pointer event; each move compares against them and
     * then overwrites them.
     */
    private float pinchX0;
    private float pinchY0;
    private float pinchX1;
    private float pinchY1;
    /**
     * Keeps the reload triggered by a pinch to at most one per view.
     */
    private boolean locationReplaced = false;//canZoom true的时候只replace一次
    /**
     * Set from the page through setIsHasViewport; a pinch only triggers the reload when the page
     * declared a viewport.
     */
    private boolean hasViewport = false;//是否有viewport

    /**
     * Records touch state for taps, pinches and nested scrolling, then always passes the event to
     * the base class, except for a test-build tap, which is consumed here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownRawX = ev.getRawX();
                touchDownRawY = ev.getRawY();
                lastX = (int) ev.getX();
                lastRawY = (int) ev.getRawY();
                // Each new press starts a vertical nested scroll, so the parent can take
                // pre-scroll distance from the moves that follow.
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                touchDownX = ev.getX();
                touchDownTime = Calendar.getInstance().getTimeInMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // With zoom turned off, a two-finger move asks the page whether it has a viewport
                // and measures the finger spread. For example, fingers 100 px apart before and 70
                // px now give a difference of 30, at least 25, so a pinch-in is recognised. Zoom
                // is then enabled in preferences and the page reloaded in place, once.
                if (ev.getPointerCount() == 2 && !ConfigPrefs.getCanZoom(context)) {
                    evaluateJs("toApp.setWebHasViewport(document.getElementsByName(\"viewport\").length>0)");
                    float x0 = ev.getX(0);
                    float y0 = ev.getY(0);
                    float x1 = ev.getX(1);
                    float y1 = ev.getY(1);
                    float sizeOld = (float) Math.sqrt(Math.pow(pinchX1 - pinchX0, 2) + Math.pow(pinchY1 - pinchY0, 2));
                    float sizeNew = (float) Math.sqrt(Math.pow(x1 - x0, 2) + Math.pow(y1 - y0, 2));
                    if ((sizeOld -sizeNew) >= 25) {
                        if (!locationReplaced && getScale() != -1f && hasViewport){
                            ConfigPrefs.setCanZoom(context,true);
                            evaluateJs("location.replace('" + getUrl() + "')");
                            locationReplaced = true;
                        }
                    } else if ((sizeNew - sizeOld) >= 25) {
                        if (!locationReplaced && getScale() != -1f && hasViewport){
                            ConfigPrefs.setCanZoom(context,true);
                            evaluateJs("location.replace('" + getUrl() + "')");
                            locationReplaced = true;
                        }
                    }
                    // Saved after every move, so the 25 px threshold applies to the change since
                    // the previous event, not since the pinch began.
                    pinchX0 = x0;
                    pinchY0 = y0;
                    pinchX1 = x1;
                    pinchY1 = y1;
                    // Two-finger moves never reach nested scroll dispatch below; the release still
                    // reads their vertical travel.
                    lastRawY = (int) ev.getRawY();
                    break;
                }
                // At a scroll edge in launch mode 2 the move is skipped before lastX and lastRawY
                // update, so the next move's delta includes the skipped travel.
                if (!canScrollVertically(15) || !canScrollVertically(-15)) {
                    if (BrowserApplication.launchMode == 2) {
                        //到达顶部或底部且模式为2时不分发嵌套滚动
                        break;
                    }
                }
                int currentX = (int) ev.getX();
                int currentRawY = (int) ev.getRawY();
                // Positive dy means the finger moved up: a last Y of 500 and a current Y of 480
                // give dy = 20.
                int dx = lastX - currentX;
                int dy = lastRawY - currentRawY;
                lastRawY = currentRawY;
                lastX = currentX;
                // Nested pre-scroll is only offered while full-screen mode is off and no pinch is
                // active. Zero vertical movement is skipped.
                if (!BrowserApplication.isFullscreen && !pinching) {
                    if (dy != 0) {
                        dispatchNestedPreScroll(dx, dy, nestedConsumed, nestedOffset);
                    }
                }
                break;
            // Test builds count a release within 200 ms and 15 px horizontally as a tap, refresh
            // the hit area and consume the event. Other builds only mark the tap; vertical travel
            // of 15 px or more ends the nested scroll, and after a pinch whose scale moved more
            // than 0.2 from scaleNum the zoom script is injected. For example, width 1080 at scale
            // 2.0 gives a zoomsize of "540.3".
            case MotionEvent.ACTION_UP:
                if (BrowserApplication.isTestBuild) {
                    long elapsedTime = Calendar.getInstance().getTimeInMillis() - touchDownTime; //毫秒
                    touchX = ev.getX();
                    if (elapsedTime < 200 && Math.abs(touchX - touchDownX) < 15) {
                        // 这是一个点击动作
                        clicked = true;
                        updateHitArea(); //更新下抓取指针
                        return true;
                    }
                } else {
                    touchX = ev.getX();
                    if (Math.abs(touchX - touchDownX) < 15) {
                        // 这是一个点击动作
                        clicked = true;
                    }
                    if (Math.abs((int) (lastRawY - touchDownRawY)) >= 15) {
                        stopNestedScroll();
                        if (pinching){
                            if (scaleNum != -1f && Math.abs(scaleNum-getScale()) > 0.2) {
                                int screenWidth = ConfigPrefs.getScreenWidth(BrowserApplication.appContext);
                                scaleNum = getScale();
                                String js = AppPrefs.getInstance(BrowserApplication.appContext).getZoomScript();
                                js = js.replace("{zoomsize}", screenWidth / scaleNum + 0.3 + "");
                                evaluateJs(js);
                            }
                        }
                        pinching = false;
                    }
                }
                break;
            // A second pointer going down starts a pinch and records both fingers as the baseline
            // for the next move.
            case MotionEvent.ACTION_POINTER_2_DOWN:
                if (ev.getPointerCount() == 2) {
                    pinching = true;
                    pinchX0 = ev.getX(0);
                    pinchY0 = ev.getY(0);
                    pinchX1 = ev.getX(1);
                    pinchY1 = ev.getY(1);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * After reloading, a tagged view saves the current MyJzvdStd player's progress; errors are
     * printed and swallowed.
     */
    @Override
    public void reload() {
        super.reload();

        try {
            if (getTag() != null) {
                // 保存一下播放进度
                Jzvd jzvd = Jzvd.CURRENT_JZVD;
                if (jzvd != null && jzvd instanceof MyJzvdStd) {
                    ((MyJzvdStd) jzvd).saveVideoProgress(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setScrollChangedListener(final ScrollChangedListener listener) {
        scrollChangedListener = listener;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        super.setWebChromeClient(client);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
    }

    /**
     * Returning false declines a context menu for any child view.
     */
    @Override
    public boolean showContextMenuForChild(View originalView) {
        return false;
    }
    @Override
    public boolean startNestedScroll(int axes) {
        return getScrollingChildHelper().startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        getScrollingChildHelper().stopNestedScroll();
    }

    /**
     * Adds the "javascript:" prefix. On Lollipop and later it runs through evaluateJavascript with
     * no result callback; earlier versions go through this class's loadUrl, so the destroyed and
     * blocked checks apply there.
     */
    public void evaluateJs(String js) {
        js = "javascript:" + js;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            evaluateJavascript(js, null);
        } else {
            loadUrl(js);
        }
    }

    /**
     * Both page actions also clear the global test-build flag, which sends later releases in
     * onTouchEvent down the normal branch.
     */
    public void genruleElement() {
        evaluateJs("genrule_element()");
        BrowserApplication.isTestBuild = false;
    }

    public void cancelMarkedElement() {
        evaluateJs("cancel_marked_element()");
        BrowserApplication.isTestBuild = false;
    }

    /**
     * Only hides the title panel; the scroll position itself is not changed here.
     */
    public void resetScroll() {
        closeController();
    }

    /**
     * The bridge name must match the JSInterface object that the selection script calls.
     */
    public void addJsBridge() {
        addJavascriptInterface(new JsBridge(this), "JSInterface");
    }

    public void closeController() {
        BrowserFragmentCallback controller1 = this.controller;
        if (controller1 != null) {
            controller1.hideTitlePanel();
        }
    }

    public void setController(RelativeLayout layout, PhoneUiController controller) {
        this.layout = layout;
        this.controller = controller;
    }

    public void adjustmentArea() {
        evaluateJs("adjustment_area()");
    }

    /**
     * X is passed in raw screen coordinates, while Y is shifted into the view by subtracting the
     * view's top on screen: a raw Y of 900 with the view at 200 gives 700. The view's height and
     * width follow.
     */
    public void updateHitArea() {
        int[] l = new int[2];
        this.getLocationOnScreen(l);
        evaluateJs("update_hit(" + touchDownRawX + "," + (touchDownRawY - l[1]) + "," + getHeight() + "," + getWidth() + ");");
    }

    public void setScaleNum(float num) {
        this.scaleNum = num;
    }

    public boolean getClicked() {
        return clicked;
    }

    public void setClicked(boolean click) {
        this.clicked = click;
    }

    /**
     * Paints the page into the supplied canvas through onDraw, outside the normal draw pass.
     */
    public void drawCanvas(Canvas canvas) {
        this.onDraw(canvas);
    }

    private class JsBridge {
        BrowserWebView webView;

        JsBridge(BrowserWebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void callback(String text, String title) {
            // With no listener the result is dropped; note that the listener receives the title
            // first and the text second.
            if (actionSelectListener != null) {
                actionSelectListener.onActionSelected(title, text);
            }
        }
    }

    /**
     * Read by the pinch branch of onTouchEvent; until it is set to true a pinch never triggers the
     * reload.
     */
    public void setIsHasViewport(boolean hasViewport) {
        this.hasViewport = hasViewport;
    }

    /**
     * Must be set before loads are checked; without it every address passes as not blocked.
     */
    public void setWebVideoDao(WebVideoDao webVideoDao) {
        this.webVideoDao = webVideoDao;
    }

}
