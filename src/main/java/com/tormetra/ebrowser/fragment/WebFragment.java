package com.tormetra.ebrowser.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.tormetra.ebrowser.BookmarkHistoryActivity;
import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.FeedbackActivity;
import com.tormetra.ebrowser.FloatWindow;
import com.tormetra.ebrowser.adapter.ReadSpeedAdapter;
import com.tormetra.ebrowser.core.controller.Tab;
import com.tormetra.ebrowser.core.controller.TabController;
import com.tormetra.ebrowser.entity.ReadSpeedBean;
import com.tormetra.ebrowser.event.MessageEvent;
import com.tormetra.ebrowser.reader.ReadSettings;
import com.tormetra.ebrowser.reader.util.ReadAloudHelper;
import com.tormetra.ebrowser.reader.util.TextCheck;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.ebrowser.utils.DisplayUtils;
import com.tormetra.ebrowser.utils.ToastUtil;
import com.tormetra.ebrowser.utils.ThemeManager;
import com.tormetra.ebrowser.utils.ViewAnimUtils;
import com.tormetra.ebrowser.yuedu.page.PageController;
import com.tormetra.ebrowser.yuedu.page.PageView;
import com.tormetra.ebrowser.yuedu.page.animation.PageAnimation;
import com.tormetra.ebrowser.yuedu.service.ReadAloudService;
import com.tormetra.publiccode.adapter.BaseAdapter;
import com.tormetra.publiccode.adapter.CatalogueAdapter;
import com.tormetra.publiccode.bean.NovelTextInfo;
import com.tormetra.publiccode.bean.chapter.ChapterEntity;
import com.tormetra.publiccode.bean.chapter.ChapterListEntity;
import com.tormetra.publiccode.entity.UrlEntity;
import com.tormetra.publiccode.interfaces.EndlessRecyclerOnScrollListener;
import com.tormetra.publiccode.net.http.request.HttpClient2;
import com.tormetra.publiccode.noveltranscode.FictionBean;
import com.tormetra.publiccode.noveltranscode.NovelMode;
import com.tormetra.publiccode.noveltranscode.PageScroller;
import com.tormetra.publiccode.noveltranscode.ReadModeUtil;
import com.tormetra.publiccode.noveltranscode.adapter.BannerPagerAdapter;
import com.tormetra.publiccode.noveltranscode.db.NovelDbManager;
import com.tormetra.publiccode.noveltranscode.db.DbBookmarkManager;
import com.tormetra.publiccode.util.AppPrefs;
import com.tormetra.publiccode.util.ClickThrottle;
import com.tormetra.publiccode.util.ErrorReporter;
import com.tormetra.publiccode.util.MessageToast;
import com.tormetra.publiccode.util.TextHelper;
import com.tormetra.publiccode.util.TipPrefs;
import com.tormetra.publiccode.util.ViewUtils;
import com.tormetra.publiccode.util.WebUtils;
import com.tormetra.publiccode.view.AutoReadDialog;
import com.tormetra.publiccode.view.BookController;
import com.tormetra.publiccode.view.FeedbackDialog;
import com.tormetra.publiccode.view.MyWebView;
import com.tormetra.publiccode.view.ReadDialogHelper;
import com.tormetra.publiccode.view.RefreshHeader;
import com.tormetra.publiccode.view.SettingDialog;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.adblockplus.libadblockplus.R;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the page callbacks, so the PageController and PageView created in loadBook report
 * page changes, touches, load status and menu requests straight back here; click handling for
 * every overlay button is centralised in onClick.
 */
public class WebFragment extends StatisticFragment implements View.OnClickListener, PageController.PageCallback, PageView.PageViewCallback, ViewAnimUtils.ViewAnimCallback {
    private TextView loadingNavText;
    private ImageView chapterSortIcon;
    private TextView chapterText;
    private TextView chapterSortText;
    private TextView chapterNavText;
    private View navLine;
    private LinearLayout chapterSortLayout;
    private ImageView loadingChapterIcon;
    private LinearLayout loadedLayout;
    /**
     * Static, so newInstance writes one host shared by every WebFragment instance; view setup and
     * most actions read the tab count, the current tab and theme helpers through it without a null
     * check, so newInstance must run before the view is created.
     */
    private static TabController activityHost;
    /**
     * Last banner position reported by onPageSelected; MSG_BANNER_SWITCH keeps auto-advancing only
     * while it is below twice the image count, e.g. below 8 with the four banner images.
     */
    private int pageIndex;
    /**
     * Target position of the last automatic banner step; once it reaches 8 the switch handler
     * stops advancing and calls ReadModeUtil.updateState with 1 instead.
     */
    private int nextBannerItem;
    private BannerPagerAdapter bannerAdapter;
    /**
     * Whether the banner is meant to be shown, recorded even while reading mode keeps bottomPanel
     * hidden, so setBottomVisible animates the panel only when this is true.
     */
    private boolean bannerVisible;
    private RelativeLayout rootLayout;
    private LinearLayout loadingLayout;
    private DrawerLayout drawerLayout;
    private View colorButton1;
    private View colorButton2;
    private View colorButton3;
    private View colorButton4;
    private RelativeLayout settingsLayout;
    private LinearLayout bottomPanel;
    private ViewPager bannerPager;
    private RelativeLayout menuLayout;
    private TextView inputUrlText;
    private LinearLayout menuButtonLayout;
    private RelativeLayout settingsPanel;
    private TextView fontSizeValueText;
    private LinearLayout spacingLargeLayout;
    private LinearLayout spacingMidLayout;
    private LinearLayout spacingSmallLayout;
    private TextView coverModeButton;
    private TextView slideModeButton;
    private TextView scrollModeButton;
    private TextView simulationModeButton;
    private RelativeLayout readAloudLayout;
    private ImageView playIcon;
    private ImageView playButtonIcon;
    private RelativeLayout tipLayout;
    private LinearLayout loadingOverlay;
    private ImageView loadingIcon;
    private TextView autoReadButton;
    private boolean bookmarked;
    private LinearLayout bookmarkLayout;
    private SharedPreferences prefs;
    private TextView tabCountText;
    private ImageView colorIcon1;
    private ImageView colorIcon2;
    private ImageView colorIcon3;
    private ImageView colorIcon4;
    private ImageView dayNightIcon;
    private TextView dayNightText;
    private RecyclerView chapterList;
    private TextView catalogueFairText;
    private TextView catalogueEmptyText;
    private SmartRefreshLayout refreshLayout;
    private TextView backWebText;
    /**
     * Message codes for uiHandler, each handled as a what value in its switch; MSG_CATALOG_LOAD
     * serves both as the catalogue result and as its timeout.
     */
    private final int MSG_SHOW_CONTENT = 0;
    private final int MSG_HIDE_TIP = 1;
    private final int MSG_LOADING_TIMEOUT = 2;
    private final int MSG_BANNER_SWITCH = 4;
    private final int MSG_BANNER_VISIBLE = 5;
    private final int MSG_RESTORE_READER = 8;
    private final int MSG_CATALOG_LOAD = 6;
    private final int MSG_PAGE_TICK = 7;
    /**
     * Delay between automatic banner steps once a page is selected; the first step after
     * showBanner uses a shorter 2000 ms delay.
     */
    private final int BANNER_INTERVAL_MS = 5000;
    private CatalogueAdapter catalogueAdapter;
    private TextView bookmarkText;
    private RelativeLayout catalogueLayout;
    private AutoReadDialog autoReadDialog = null;

    /**
     * Drawable ids backing the banner adapter; filled by loadBannerImages and emptied by
     * hideBanner so the adapter holds no pages while reading.
     */
    private final List<Integer> bannerImages = new ArrayList<>();
    /**
     * Backing list handed to CatalogueAdapter at construction; chapter clicks index into it by
     * adapter position, so it has to stay in step with what the adapter shows.
     */
    private final List<ChapterEntity> chapterEntities = new ArrayList<>();
    /**
     * Options of the catalogue page's select element from the last parsed result, offered by the
     * chapter navigation picker; replaced on every non-empty parse.
     */
    private List<ChapterEntity> selectEntities = new ArrayList<>();
    /**
     * One entry per reading slot, indexed by ConfigPrefs.getCurrentPosition; addNovelInfo appends
     * a slot, mark_page saves the chapter list and position into it, and MSG_RESTORE_READER reads
     * them back.
     */
    private final ArrayList<NovelTextInfo> novelInfos = new ArrayList<>();

    private ReadSpeedAdapter readSpeedAdapter;
    private RecyclerView readSpeedList;
    /**
     * Period in milliseconds of the auto-read timer and the value passed to autoScroll;
     * onSpeedSelected maps speeds 0 to 4 onto 900 down to 200, the default being 500.
     */
    private int scrollDelay = 500;
    private MyWebView webView;
    private int loadState = 0;   //目录加载状态 0:等待结果 1：已收到结果 2：超时或重复回调
    private TextView noneModeButton;

    /**
     * Main-thread dispatcher for everything posted by timers, the JavaScript bridge and delayed
     * timeouts; onDestroy removes all its pending messages so none of these run after the fragment
     * is gone.
     */
    Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                // Applies a fiction stored by openFiction: re-arms loadPending, hides the loading
                // overlay, then either jumps to the first page when the controller holds a single
                // book or refreshes the current chapter after clearing the end-of-book flag.
                case MSG_SHOW_CONTENT: {
                    loadPending = true;
                    ViewUtils.setVisibility(loadingOverlay, View.GONE);
                    if (pageController != null) {
                        if (fiction != null) {
                            pageController.setFiction(fiction);
                        }
                        // A list of exactly one book is shown from chapter 0, page 0 instead of
                        // being refreshed in place.
                        if (getFictionList() != null && getFictionList().size() == 1) {
                            pageController.skipToPage(0, 0);
                            break;
                        }
                        chapterEnded = false;
                        pageController.refreshChapter();
                    }
                    break;
                }
                // Hiding the tip also turns it off in TipPrefs, so the tip shown by onBookShown
                // appears only until it is first dismissed, by timeout or by tap.
                case MSG_HIDE_TIP:
                    ViewUtils.setVisibility(tipLayout, View.GONE);
                    TipPrefs.setTipEnabled(BrowserApplication.appContext, false);
                    break;
                // Fires 10 s after onLoadStatus shows the loading overlay; clearing loadingFlag
                // lets the next loading message show the overlay again and start a new timeout.
                case MSG_LOADING_TIMEOUT: {
                    loadingFlag = false;
                    if (ViewUtils.isVisible(loadingOverlay)) {
                        ViewUtils.setVisibility(loadingOverlay, View.GONE);
                    }
                    break;
                }
                // Auto-advances the banner while not reading; each setCurrentItem triggers
                // onPageSelected, which schedules the next switch, so the loop runs until
                // pageIndex reaches twice the image count or the step checks fail.
                case MSG_BANNER_SWITCH:
                    if (!NovelMode.isReading && pageIndex < bannerImages.size() * 2) {
                        int currentItem = bannerPager.getCurrentItem();
                        // A step needs nextBannerItem below 8 and
                        // ReadModeUtil.updateState(context, 0) returning true; when either fails,
                        // state 1 is written and no further switch is scheduled from here.
                        if (nextBannerItem < 8 && ReadModeUtil.updateState(context, 0)) {
                            nextBannerItem = currentItem + 1;
                            bannerPager.setCurrentItem(nextBannerItem, true);
                            break;
                        }
                        ReadModeUtil.updateState(context, 1);
                    }
                    break;
                // Carries the Boolean posted by sendLoadingState; the panel only changes outside
                // reading mode, but bannerVisible records the request either way so later
                // setBottomVisible calls respect it.
                case MSG_BANNER_VISIBLE: {
                    boolean show = (Boolean) message.obj;
                    if (!NovelMode.isReading) {
                        bottomPanel.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                    bannerVisible = show;
                    break;
                }
                // Handshake between the timeout message, posted with no obj when a catalogue load
                // starts, and the result message from JsBridge.setMenuInfo, which moves loadState
                // from 0 to 1, or to 2 if it was not 0.
                case MSG_CATALOG_LOAD: {
                    int state = loadState;
                    // State 0 here means no result has arrived, so this is the timeout: the
                    // catalogue page load is stopped and state 2 makes the next result message
                    // show the network error instead of chapters.
                    if (state == 0) {
                        // the timeout arrived before the catalogue result
                        webView.stopLoading();
                        loadState = 2;
                        break;
                    }
                    // State 2 is reached by a result after a timeout, or by a second result before
                    // the first was handled; both show the error view with the refresh label and
                    // reset to 0 for the next attempt.
                    if (state != 1) {
                        if (state != 2) {
                            break;
                        }
                        loadState = 0;
                        TextHelper.setViewText(catalogueFairText, "网络异常，请刷新页面");
                        TextHelper.setViewText(catalogueEmptyText, "刷新");
                        ViewUtils.setVisibility(loadedLayout, View.VISIBLE);
                        ViewUtils.setVisibility(loadingLayout, View.GONE);
                        ViewUtils.setVisibility(chapterList, View.INVISIBLE);
                        break;
                    }
                    // A result in state 1 is the expected reply; the still-pending timeout is
                    // removed so it cannot later stop the web view or change the state.
                    uiHandler.removeMessages(MSG_CATALOG_LOAD);
                    loadState = 0;
                    Gson gson = new Gson();
                    try {
                        // Parses the JSON built by the extraction script into chapter, next-page
                        // and select lists; any parse or null failure is printed and the catalogue
                        // view is left as it was.
                        ChapterListEntity entity = gson.fromJson(message.obj.toString(), ChapterListEntity.class);
                        // An empty chapter list ends a load-more or a pull refresh, shows a
                        // no-more toast when chapters are already listed, or, with nothing listed,
                        // shows the unsupported-catalogue message whose button leads back to the
                        // web catalogue.
                        if (entity.getChapter().size() == 0) {
                            if (catalogReloading) {
                                catalogReloading = false;
                                catalogueAdapter.setFooterState(CatalogueAdapter.FOOTER_NO_MORE);
                                catalogueAdapter.notifyDataSetChanged();
                            }
                            if (refreshLayout.getState() == RefreshState.Refreshing) {
                                ToastUtil.showCustomToast(context, "没有更多章节");
                                refreshLayout.finishRefresh();
                            }
                            if (catalogueAdapter.getChapters().size() != 0) {
                                ToastUtil.showCustomToast(context, "无更多章节");
                            } else {
                                TextHelper.setViewText(catalogueFairText, "目录不支持解析");
                                TextHelper.setViewText(catalogueEmptyText, "回网页目录");
                                ViewUtils.setVisibility(loadedLayout, View.VISIBLE);
                                ViewUtils.setVisibility(loadingLayout, View.GONE);
                                ViewUtils.setVisibility(chapterList, View.INVISIBLE);
                            }
                            break;
                        }
                        ViewUtils.setVisibility(chapterList, View.VISIBLE);
                        // Next catalogue page link from the script, empty when none was found;
                        // onLoadMore and the pull refresh load it into the catalogue web view.
                        nextPageUrl = entity.getNext();
                        List<ChapterEntity> chapters = entity.getChapter();
                        selectEntities = entity.getSelect();
                        if (selectEntities != null && selectEntities.size() != 0) {
                            ViewUtils.setVisibility(chapterNavText, View.VISIBLE);
                        } else {
                            ViewUtils.setVisibility(chapterNavText, View.INVISIBLE);
                        }
                        // A load-more result: chapters are appended in ascending order, or
                        // reversed and prepended in descending order so the order of the list is
                        // kept; the footer is set to no-more after each page.
                        if (catalogReloading) {
                            catalogReloading = false;
                            catalogueAdapter.setFooterState(CatalogueAdapter.FOOTER_NO_MORE);
                            if (chapterOrderAsc) {
                                catalogueAdapter.appendChapters(chapters);
                            } else {
                                Collections.reverse(chapters);
                                catalogueAdapter.prependChapters(chapters);
                            }
                            break;
                        }
                        // A pull-to-refresh result, which only descending order enables: the
                        // page's chapters are reversed and put in front.
                        if (refreshLayout.getState() == RefreshState.Refreshing) {
                            refreshLayout.finishRefresh();
                            if (!chapterOrderAsc) {
                                Collections.reverse(chapters);
                                catalogueAdapter.prependChapters(chapters);
                            }
                            break;
                        }
                        // A first load replaces the whole list, reversed first in descending
                        // order, then scrolls to the first chapter whose link equals the current
                        // reading URL, if any.
                        if (!chapterOrderAsc) {
                            Collections.reverse(chapters);
                        }
                        catalogueAdapter.setChapters(chapters);
                        ViewUtils.setVisibility(loadingLayout, View.GONE);
                        ViewUtils.setVisibility(loadedLayout, View.GONE);
                        for (int i = 0; i < chapters.size(); i++) {
                            if (chapters.get(i).getLink().equals(fiction.getCurrentUrl())) {
                                chapterList.scrollToPosition(i);
                                break;
                            }
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                        break;
                    }
                }
                // Posted by the auto-read TimerTask from the Timer's own thread, so the scroll
                // runs on the main thread; each tick scrolls with the current scrollDelay.
                case MSG_PAGE_TICK:
                    pageView.autoScroll(scrollDelay);
                    break;
                // Posted 500 ms after reloadPage: rebuilds the reader from the tab's PageView and
                // restores the chapter list, chapter and page saved in the current novelInfos
                // slot; the slot must exist because no bounds check is made here.
                case MSG_RESTORE_READER: {
                    if (tab.getFictionBean() != null) {
                        fiction = tab.getFictionBean();
                    }
                    // loadBook(false) applies settings and reading state to the PageView held
                    // before this message; the PageView and controller are then taken fresh from
                    // the tab.
                    loadBook(false);
                    pageView = tab.getPageView();
                    pageController = pageView.createController(fiction, WebFragment.this, WebFragment.this);
                    int position = ConfigPrefs.getCurrentPosition(context);
                    pageController.setFictionBeanList(novelInfos.get(position).getFictionBeanList());
                    pageController.skipToPage(novelInfos.get(position).getCurChapterPos(),
                            novelInfos.get(position).getCurPagePos());
                    break;
                }
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Stores the controller in the static activityHost before the fragment exists, because view
     * setup and many actions read it without a null check.
     */
    public static WebFragment newInstance(TabController controller) {
        activityHost = controller;
        return new WebFragment();
    }

    /**
     * Binds the reading-settings panel: colour, font size, spacing, page animation, auto read and
     * read-aloud controls, and fills the read-speed list from the stored speed.
     */
    private void bindViews(View view) {
        colorButton1 = view.findViewById(R.id.bg_color_1);
        colorButton2 = view.findViewById(R.id.font_color_2);
        colorButton3 = view.findViewById(R.id.font_color_3);
        colorButton4 = view.findViewById(R.id.host_color_4);
        colorIcon1 = view.findViewById(R.id.icon_yes_1);
        colorIcon2 = view.findViewById(R.id.icon_yes_2);
        colorIcon3 = view.findViewById(R.id.icon_yes_3);
        colorIcon4 = view.findViewById(R.id.icon_yes_4);
        colorButton1.setOnClickListener(this);
        colorButton2.setOnClickListener(this);
        colorButton3.setOnClickListener(this);
        colorButton4.setOnClickListener(this);
        view.findViewById(R.id.font_size_zoom_out).setOnClickListener(this);
        view.findViewById(R.id.font_size_zoom_in).setOnClickListener(this);
        fontSizeValueText = view.findViewById(R.id.auto_read_speed_text);
        fontSizeValueText.setText("" + ReadSettings.getInstance().getFontSize());
        spacingLargeLayout = view.findViewById(R.id.reading_seek_1);
        spacingMidLayout = view.findViewById(R.id.reading_seek_2);
        spacingSmallLayout = view.findViewById(R.id.reading_seek_3);
        spacingLargeLayout.setOnClickListener(this);
        spacingMidLayout.setOnClickListener(this);
        spacingSmallLayout.setOnClickListener(this);
        coverModeButton = view.findViewById(R.id.mode_cover);
        slideModeButton = view.findViewById(R.id.mode_slide);
        scrollModeButton = view.findViewById(R.id.mode_scroll);
        simulationModeButton = view.findViewById(R.id.mode_simulation);
        noneModeButton = view.findViewById(R.id.mode_none);
        coverModeButton.setOnClickListener(this);
        slideModeButton.setOnClickListener(this);
        scrollModeButton.setOnClickListener(this);
        simulationModeButton.setOnClickListener(this);
        noneModeButton.setOnClickListener(this);
        autoReadButton = view.findViewById(R.id.auto_read);
        autoReadButton.setOnClickListener(this);
        readAloudLayout = view.findViewById(R.id.read_aloud_layout);
        readAloudButton = view.findViewById(R.id.loading_nav_text);
        playIcon = view.findViewById(R.id.play_icon);
        playButtonIcon = view.findViewById(R.id.play_button_icon);
        readSpeedList = view.findViewById(R.id.readspeed);
        readAloudButton.setOnClickListener(this);
        playIcon.setOnClickListener(this);
        playButtonIcon.setOnClickListener(this);
        tipLayout = view.findViewById(R.id.tip_layout);
        loadingOverlay = view.findViewById(R.id.loading_overlay);
        loadingIcon = view.findViewById(R.id.loading_icon);
        tipLayout.setOnClickListener(this);
        readSpeedList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        readSpeedAdapter = new ReadSpeedAdapter(getActivity());
        readSpeedList.setAdapter(readSpeedAdapter);
        List<ReadSpeedBean> speedBeans = new ArrayList<>();
        // Speeds are multiples of DEFAULT_READ_SPEED, 10: 0.5X gives 5, then 10, 20, 30 and 40;
        // the bean equal to the stored speed is marked picked, e.g. 20 picks 2X, and none is
        // picked when nothing matches.
        speedBeans.add(new ReadSpeedBean("0.5X", false, (int) (DEFAULT_READ_SPEED * 0.5)));
        speedBeans.add(new ReadSpeedBean("1X", false, DEFAULT_READ_SPEED));
        speedBeans.add(new ReadSpeedBean("2X", false, DEFAULT_READ_SPEED * 2));
        speedBeans.add(new ReadSpeedBean("3X", false, DEFAULT_READ_SPEED * 3));
        speedBeans.add(new ReadSpeedBean("4X", false, DEFAULT_READ_SPEED * 4));
        int readSpeed = ReadSettings.getInstance().getReadSpeed();
        for (int i = 0; i < speedBeans.size(); i++) {
            if (readSpeed == speedBeans.get(i).getSpeed()) {
                speedBeans.get(i).setPick(true);
            }
        }
        readSpeedAdapter.setData(speedBeans);
    }

    /**
     * Resets the banner to the four bundled images and jumps to page 0 without animation, so each
     * showBanner restarts the rotation from the first image.
     */
    private void loadBannerImages() {
        bannerImages.clear();
        bannerImages.add(R.drawable.fiction_read_img0);
        bannerImages.add(R.drawable.fiction_read_img1);
        bannerImages.add(R.drawable.fiction_read_img2);
        bannerImages.add(R.drawable.fiction_read_img3);
        bannerAdapter.setData(bannerImages);
        bannerPager.setCurrentItem(0, false);
    }

    /**
     * Applies the day or night text colour to the catalogue status labels, chosen from
     * BrowserApplication.nightTheme at call time.
     */
    private void applyTextColors() {
        int textColor;
        if (BrowserApplication.nightTheme) {
            textColor = context.getResources().getColor(R.color.fiction_night_bg_tx1);
        } else {
            textColor = context.getResources().getColor(R.color.fiction_day_bg_tx1);
        }
        loadingNavText.setTextColor(textColor);
        catalogueEmptyText.setTextColor(textColor);
        catalogueFairText.setTextColor(textColor);
    }

    /**
     * Stores the colour index and shows the check mark only on the matching button, 1 to 4; any
     * other index hides all four. It then reapplies ReadSettings and repaints page, overlay and
     * status bar; exceptions are printed and swallowed.
     */
    private void setColorTheme(int colorId) {
        try {
            ReadSettings.getInstance().setColorIndex(colorId);
            colorIcon1.setVisibility(colorId == 1 ? View.VISIBLE : View.GONE);
            colorIcon2.setVisibility(colorId == 2 ? View.VISIBLE : View.GONE);
            colorIcon3.setVisibility(colorId == 3 ? View.VISIBLE : View.GONE);
            colorIcon4.setVisibility(colorId == 4 ? View.VISIBLE : View.GONE);
            ReadSettings.getInstance().apply();
            pageView.setBackground(ReadSettings.getInstance().getBackgroundDrawable(getActivity()));
            loadingOverlay.setBackground(ReadSettings.getInstance().getBackgroundDrawable(getActivity()));
            DisplayUtils.setStatusBarColor(context, ReadSettings.getInstance().getStatusBarColor());
            if (pageController != null) {
                pageController.refreshPage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only outside reading mode: shows the panel, reloads the images and starts the rotation with
     * a first switch after 2000 ms, removing any pending switch so only one chain runs.
     */
    private void showBanner() {
        if (!NovelMode.isReading) {
            bottomPanel.setVisibility(View.VISIBLE);
            bannerVisible = true;
            loadBannerImages();
            uiHandler.removeMessages(MSG_BANNER_SWITCH);
            uiHandler.sendEmptyMessageDelayed(MSG_BANNER_SWITCH, 2000);
        }
    }

    /**
     * Builds the catalogue drawer, the menu overlay and the catalogue web view, then runs
     * bindViews, the bookmark database setup and setupListeners; it has to run once per created
     * view before any click arrives.
     */
    private void initCatalogueViews(View view) {
        drawerLayout = view.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        catalogueLayout = view.findViewById(R.id.rl_catalogue);
        ViewGroup.LayoutParams params = catalogueLayout.getLayoutParams();
        // The drawer spans the screen width minus 36 dp, e.g. 1080 px minus 108 px at a density of
        // 3 gives 972 px.
        params.width = WebUtils.getScreenWidth(context) - WebUtils.dpToPx(context, 36);
        catalogueLayout.setLayoutParams(params);
        chapterList = view.findViewById(R.id.rv_chapter);
        refreshLayout = view.findViewById(R.id.srL_catalogue);
        // Pull refresh and the layout's load-more start disabled; the sort toggle enables refresh
        // only for descending order, and further pages come from the RecyclerView's scroll
        // listener.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setRefreshHeader(new RefreshHeader(BrowserApplication.appContext));
        navLine = view.findViewById(R.id.line_nav);
        chapterSortIcon = view.findViewById(R.id.iv_chapter_sort);
        chapterSortText = view.findViewById(R.id.tv_chapter_sort);
        chapterText = view.findViewById(R.id.tv_chapter);
        chapterSortLayout = view.findViewById(R.id.ll_chapter_sort);
        chapterNavText = view.findViewById(R.id.tv_chapter_nav);
        backWebText = view.findViewById(R.id.tv_back_web);
        loadingLayout = view.findViewById(R.id.ll_loading);
        loadingChapterIcon = view.findViewById(R.id.iv_loading_chapter);
        loadedLayout = view.findViewById(R.id.ll_loaded_fair);
        loadingNavText = view.findViewById(R.id.tv_loading_nav);
        catalogueFairText = view.findViewById(R.id.tv_catalogure_fair);
        catalogueEmptyText = view.findViewById(R.id.tv_catalogure_empty);
        chapterNavText.setOnClickListener(this);
        backWebText.setOnClickListener(this);
        chapterSortLayout.setOnClickListener(this);
        catalogueEmptyText.setOnClickListener(this);
        chapterList.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        catalogueAdapter = new CatalogueAdapter(context, chapterEntities);
        chapterList.setAdapter(catalogueAdapter);
        // Web view used only to load catalogue pages and run the extraction script; its results
        // reach the UI through the JsBridge registered as toApp, which the script calls.
        webView = new MyWebView(BrowserApplication.appContext);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JsBridge(), "toApp");
        rootLayout = view.findViewById(R.id.host_layout);
        bottomPanel = view.findViewById(R.id.banner_container);
        bannerPager = view.findViewById(R.id.banner_viewpager);
        settingsLayout = view.findViewById(R.id.settings_layout);
        menuLayout = view.findViewById(R.id.menu_layout);
        inputUrlText = view.findViewById(R.id.input_url_text);
        menuButtonLayout = view.findViewById(R.id.menu_button_layout);
        view.findViewById(R.id.web_settings_button).setOnClickListener(this);
        settingsPanel = view.findViewById(R.id.settings_panel);
        inputUrlText.setOnClickListener(this);
        menuButtonLayout.setOnClickListener(this);
        bottomPanel.setOnClickListener(this);
        menuLayout.setOnClickListener(this);
        dayNightIcon = view.findViewById(R.id.day_night_icon);
        dayNightText = view.findViewById(R.id.day_night_text);
        tabCountText = view.findViewById(R.id.font_size_text);
        bookmarkLayout = view.findViewById(R.id.bookmark_layout);
        bookmarkText = view.findViewById(R.id.bookmark_text);
        bookmarkLayout.setOnClickListener(this);
        view.findViewById(R.id.catalogue_button).setOnClickListener(this);
        view.findViewById(R.id.day_night_layout).setOnClickListener(this);
        view.findViewById(R.id.mark_page).setOnClickListener(this);
        tabCountText.setText(String.valueOf(activityHost.getTabManager().getTabCount()));
        dayNightIcon.setBackgroundResource(BrowserApplication.nightTheme ? R.drawable.round_blue_bg : R.drawable.novel_bottom_button_bg);
        dayNightIcon.setImageResource(BrowserApplication.nightTheme ? R.drawable.novel_day_mode : R.drawable.novel_night_mode);
        dayNightText.setText(BrowserApplication.nightTheme ? "夜间" : "日间");
        bindViews(view);
        // Only the day theme sets the white root background here; in night theme the root
        // background is left as it is.
        if (!BrowserApplication.nightTheme) {
            rootLayout.setBackgroundResource(com.kwad.sdk.R.color.white);
        }
        bannerAdapter = new BannerPagerAdapter(bannerImages, context);
        bannerPager.setAdapter(bannerAdapter);
        // Attaches a PageScroller with an accelerating interpolator to the banner pager, which
        // shapes the automatic step animation.
        PageScroller scroller = new PageScroller(context, new AccelerateInterpolator());
        scroller.attachTo(bannerPager);
        initBookmarkDb();
        dialogHelper = new ReadDialogHelper(context, BrowserApplication.nightTheme);
        setupListeners();
    }

    /**
     * Wires the auto-read dialog, read-speed list, drawer, banner pager, catalogue refresh and
     * paging, chapter clicks and the catalogue page script; needs the views and adapters created
     * in initCatalogueViews and bindViews.
     */
    private void setupListeners() {
        autoReadDialog = new AutoReadDialog(getActivity(), new AutoReadDialog.AutoReadCallback() {
            // Closing the dialog ends auto reading and cancels the timer; showing it only cancels
            // the timer, so the dialog acts as a pause screen until onAutoStart or dismiss.
            public void dismiss() {
                autoReading = false;
                menuVisible = false;
                if (autoTimer != null) {
                    autoTimer.cancel();
                    autoTimer = null;
                }
                ToastUtil.showCustomToast(context, "已退出自动阅读");
            }

            public void show() {
                if (autoTimer != null) {
                    autoTimer.cancel();
                    autoTimer = null;
                }
            }

            // Maps the dialog's speed index to a tick period: 0 gives 900 ms, 2 gives 500 ms, 4
            // gives 200 ms; other values keep the current one. A running Timer keeps the period it
            // was scheduled with until startAutoTimer runs again.
            public void onSpeedSelected(int speed) {
                switch (speed) {
                    case 0:
                        scrollDelay = 900;
                        break;
                    case 1:
                        scrollDelay = 700;
                        break;
                    case 2:
                        scrollDelay = 500;
                        break;
                    case 3:
                        scrollDelay = 300;
                        break;
                    case 4:
                        scrollDelay = 200;
                        break;
                }
            }

            // Starts the timer only when none is running, so repeated start callbacks never
            // schedule two tick streams.
            public void onAutoStart() {
                if (autoTimer == null) {
                    startAutoTimer();
                }
            }
        });
        readSpeedAdapter.setOnItemClickListener(new BaseAdapter.ItemClickListener<ReadSpeedBean>() {
            @Override
            public void onItemClick(ReadSpeedBean readSpeedBean, int position) {
                // Single choice: every bean is unpicked and only the clicked position is marked,
                // then the new speed is stored.
                List<ReadSpeedBean> data = readSpeedAdapter.getData();
                for (int i = 0; i < data.size(); i++) {
                    data.get(i).setPick(false);
                }
                data.get(position).setPick(true);
                readSpeedAdapter.notifyDataSetChanged();
                ReadSettings.getInstance().setReadSpeed(readSpeedBean.getSpeed());
                // Pausing and resuming the service lets it pick up the new read speed from
                // ReadSettings.
                ReadAloudService.pause(WebFragment.this.getActivity());
                ReadAloudService.resume(WebFragment.this.getActivity());
            }
        });
        // Keeps the drawer locked closed except while it is open, so swiping cannot open it and
        // only the catalogue button does.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                // A fully closed drawer in reading mode triggers refreshTheme, which resets the
                // status bar colour the catalogue button set when opening it.
                if (NovelMode.isReading && slideOffset == 0.0) {
                    refreshTheme();
                }
                if (slideOffset == 0.0) {
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrollStateChanged(int state) {
            }

            // Every page change, manual or automatic, reschedules the next automatic step 5000 ms
            // later, dropping any pending one.
            public void onPageSelected(int position) {
                pageIndex = position;
                uiHandler.removeMessages(MSG_BANNER_SWITCH);
                uiHandler.sendEmptyMessageDelayed(MSG_BANNER_SWITCH, BANNER_INTERVAL_MS);
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
        // Pull refresh, available only in descending order, loads the next catalogue page; the
        // MSG_CATALOG_LOAD handler prepends its result.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                webView.loadUrl(nextPageUrl);
            }
        });
        chapterList.addOnScrollListener(new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore() {
                // When the script found no next link the footer just shows no-more; otherwise
                // catalogReloading marks the coming result as a page to add rather than a fresh
                // list.
                if (TextUtils.isEmpty(nextPageUrl)) {
                    catalogueAdapter.setFooterState(CatalogueAdapter.FOOTER_NO_MORE);
                } else {
                    catalogReloading = true;
                    catalogueAdapter.setFooterState(CatalogueAdapter.FOOTER_LOADING);
                    webView.loadUrl(nextPageUrl);
                }
            }
        });
        // Chapter click: clears the failure flag, lets the controller prepare for a jump, toggles
        // the drawer and asks the tab for the chapter through jumpToChapter, which does nothing
        // while an earlier request is pending.
        catalogueAdapter.setOnItemClickListener(new CatalogueAdapter.OnChapterClickListener() {
            @Override
            public void onItemClick(int i) {
                loadFailed = false;
                pageController.prepareJump();
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
                jumpToChapter(chapterEntities.get(i));
            }
        });
        // The script first looks for a link to a fuller catalogue with three anchor patterns; if
        // one is found, is not a fragment or javascript link and resolves elsewhere, it replaces
        // the location and returns, so the next onPageFinished runs the script there. Relative
        // links go through getFullUrl: http links stay, // takes the page scheme, / takes scheme
        // and host, ./ is dropped and the rest is appended to the page's directory, e.g. c.html on
        // a page under /book/ becomes /book/c.html there.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, final String url) {
                // The chapter container is, among all ul, dl, ol and div elements, skipping divs
                // that hold another such container, the one with the most anchors, the first on
                // ties. Anchor titles have tags, line breaks, tabs and double spaces removed;
                // empty titles, back-to-intro links and empty, fragment or javascript hrefs are
                // dropped; titles are URI-encoded and links made absolute.
                super.onPageFinished(view, url);
                // onPageFinished can fire before the page is complete, so the script runs only at
                // progress 100. Besides chapters it reports the next-page anchor, made absolute
                // with &amp; unescaped and blanked when it equals the page, and select options
                // with a label and a value longer than 5 characters, without duplicates; a page
                // with no container reports empty lists.
                if (webView.getProgress() < 100) {
                    return;
                }
                // collects the chapter list of the catalogue page and reports it through toApp.setMenuInfo
                webView.executeJs("function getMenuInfo() {\n" +
                        "    var listUrl = document.URL;\n" +
                        "    var pageHtml = document.body.innerHTML;\n" +
                        "    var checkurl = \"\";\n" +
                        "    var checkurllRegex = /<a([^>]*)href=\"([^\"]*)\"([^>]*)>(查看|&gt;&gt;|)(更多章节|目录|完整目录|全部章节列表|全部章节目录|章节列表|更多\\.\\.\\.|全文免费阅读|完整章节目录)/ig;\n" +
                        "    var checkurlValue = checkurllRegex.exec(pageHtml);\n" +
                        "    if (checkurlValue != null) {\n" +
                        "        checkurl = checkurlValue[2];\n" +
                        "    } else {\n" +
                        "        checkurllRegex = /<a([^>]*)href=\"([^\"]*)all.html\"([^>]*)>([^>]*)(全部|章节|目录)/ig;\n" +
                        "        checkurlValue = checkurllRegex.exec(pageHtml);\n" +
                        "        if (checkurlValue != null) {\n" +
                        "            checkurl = checkurlValue[2] + \"all.html\";\n" +
                        "        } else {\n" +
                        "            checkurllRegex = /<a([^>]*)href=\"([^\"]*)\"([^>]*)>(?:[^](?!<\\/a>))*全部章节/ig;\n" +
                        "            checkurlValue = checkurllRegex.exec(pageHtml);\n" +
                        "            if (checkurlValue != null) {\n" +
                        "                checkurl = checkurlValue[2];\n" +
                        "            }\n" +
                        "        }\n" +
                        "    }\n" +
                        "    if (checkurl != \"\" && checkurl.indexOf(\"#\") != 0 && checkurl.toLowerCase().indexOf(\"javascript:\") != 0) {\n" +
                        "        checkurl = getFullUrl(listUrl, checkurl);\n" +
                        "        if (checkurl != listUrl) {\n" +
                        "            console.log(checkurl);\n" +
                        "            window.location.replace(checkurl);\n" +
                        "            return;\n" +
                        "        }\n" +
                        "    }\n" +
                        "\n" +
                        "    var chapterObj;\n" +
                        "    var aLength = 0;\n" +
                        "    var theLength = 0;\n" +
                        "    var allElement = document.querySelectorAll(\"ul,dl,ol,div\");\n" +
                        "    for (var i = 0; i < allElement.length; i++) {\n" +
                        "        if (allElement[i].nodeName == \"DIV\" && allElement[i].querySelectorAll(\"ul,dl,ol,div\").length > 0) {\n" +
                        "        } else {\n" +
                        "            aLength = allElement[i].querySelectorAll(\"a\").length;\n" +
                        "            if (aLength > theLength) {\n" +
                        "                theLength = aLength;\n" +
                        "                chapterObj = allElement[i];\n" +
                        "            }\n" +
                        "        }\n" +
                        "    }\n" +
                        "\n" +
                        "    if (chapterObj) {\n" +
                        "        var chapter = \"\";\n" +
                        "        var aTitle = \"\";\n" +
                        "        var aLink = \"\";\n" +
                        "        var aObj = chapterObj.querySelectorAll(\"a\");\n" +
                        "        for (var i = 0; i < aObj.length; i++) {\n" +
                        "            try {\n" +
                        "                aTitle = aObj[i].innerHTML.replace(/<([^>]*)>/g, \"\").replace(/\\r|\\n|\\t|  /g, \"\");\n" +
                        "                aLink = aObj[i].getAttribute(\"href\");\n" +
                        "                if (aTitle == \"\" || /返回([\\s\\S]*?)(简介|封面)/.test(aTitle) || aLink == \"\" || aLink.indexOf(\"#\") == 0 || aLink.toLowerCase().indexOf(\"javascript:\") == 0) {\n" +
                        "                } else {\n" +
                        "                    chapter += \"{\\\"title\\\":\\\"\" + encodeURIComponent(aTitle) + \"\\\",\\\"link\\\":\" + JSON.stringify(getFullUrl(listUrl, aLink)) + \"},\";\n" +
                        "                }\n" +
                        "            } catch (e) { }\n" +
                        "        }\n" +
                        "        if (chapter != \"\") {\n" +
                        "            chapter = chapter.substring(0, chapter.length - 1);\n" +
                        "        }\n" +
                        "\n" +
                        "        var nexturl = \"\";\n" +
                        "        var nexturlRegex = /<a([^>]*)href=\"([^\"]*)\"([^>]*)>下一页/ig;\n" +
                        "        var nexturlValue = nexturlRegex.exec(pageHtml);\n" +
                        "        if (nexturlValue != null) {\n" +
                        "            nexturl = getFullUrl(listUrl, nexturlValue[2]).replace(/&amp;/g, \"&\");\n" +
                        "        }\n" +
                        "        if (nexturl == listUrl) {\n" +
                        "            nexturl = \"\";\n" +
                        "        }\n" +
                        "\n" +
                        "        var select = \"\";\n" +
                        "        var selectRegex = /<option([^>]*)value=\"([^\"]*)\"([^>]*)>([\\s\\S]*?)<\\/option>/ig;\n" +
                        "        while (tempR = selectRegex.exec(pageHtml)) {\n" +
                        "            if (tempR[4] != \"\" && tempR[2].length > 5 && select.indexOf(JSON.stringify(getFullUrl(listUrl, tempR[2]))) == -1) {\n" +
                        "                select += \"{\\\"title\\\":\\\"\" + encodeURIComponent(tempR[4]) + \"\\\",\\\"link\\\":\" + JSON.stringify(getFullUrl(listUrl, tempR[2])) + \"},\";\n" +
                        "            }\n" +
                        "        }\n" +
                        "        if (select != \"\") {\n" +
                        "            select = select.substring(0, select.length - 1);\n" +
                        "        }\n" +
                        "        toApp.setMenuInfo(\"{\\\"chapter\\\":[\" + chapter + \"],\\\"next\\\":\" + JSON.stringify(nexturl) + \",\\\"select\\\":[\" + select + \"],\\\"pagetitle\\\":\" + JSON.stringify(document.title) + \"}\")\n" +
                        "    } else {\n" +
                        "        toApp.setMenuInfo(\"{\\\"chapter\\\":[],\\\"next\\\":\\\"\\\",\\\"select\\\":[],\\\"pagetitle\\\":\" + JSON.stringify(document.title) + \"}\")\n" +
                        "    }\n" +
                        "}\n" +
                        "function getFullUrl(listUrl, url) {\n" +
                        "    if (url.toLowerCase().indexOf(\"http\") == 0) {\n" +
                        "        return url;\n" +
                        "    }\n" +
                        "    if (url.indexOf(\"//\") == 0) {\n" +
                        "        var tempArr = listUrl.split(\"://\");\n" +
                        "        return tempArr[0] + \":\" + url;\n" +
                        "    } else if (url.indexOf(\"/\") == 0) {\n" +
                        "        var tempArr = listUrl.split(\"://\");\n" +
                        "        return tempArr[0] + \"://\" + tempArr[1].substring(0, tempArr[1].indexOf(\"/\")) + url;\n" +
                        "    } else if (url.indexOf(\"./\") == 0) {\n" +
                        "        url = url.substring(2);\n" +
                        "    }\n" +
                        "    return listUrl.substring(0, listUrl.lastIndexOf(\"/\") + 1) + url;\n" +
                        "}getMenuInfo();");
            }
        });
    }

    /**
     * Maps a level to paragraph and character spacing: 1 gives 1.8 and 2, 2 gives 1.2 and 2, 3
     * gives 0.6 and 3, anything else behaves as 2; the chosen button gets the blue background and
     * the controller re-lays out the pages.
     */
    private void setSpacing(int level) {
        float lineSpace = 1.2f;
        float wordSpace = 2f;
        switch (level) {
            case 1:
                lineSpace = 1.8f;
                spacingSmallLayout.setBackgroundResource(R.drawable.novel_oval_gray_background);
                spacingMidLayout.setBackgroundResource(R.drawable.novel_oval_gray_background);
                spacingLargeLayout.setBackgroundResource(R.drawable.round_blue_bg);
                break;
            case 2:
                spacingSmallLayout.setBackgroundResource(R.drawable.novel_oval_gray_background);
                spacingMidLayout.setBackgroundResource(R.drawable.round_blue_bg);
                spacingLargeLayout.setBackgroundResource(R.drawable.novel_oval_gray_background);
                break;
            case 3:
                lineSpace = 0.6f;
                wordSpace = 3f;
                spacingSmallLayout.setBackgroundResource(R.drawable.round_blue_bg);
                spacingMidLayout.setBackgroundResource(R.drawable.novel_oval_gray_background);
                spacingLargeLayout.setBackgroundResource(R.drawable.novel_oval_gray_background);
                break;
            default:
                spacingSmallLayout.setBackgroundResource(R.drawable.novel_oval_gray_background);
                spacingMidLayout.setBackgroundResource(R.drawable.round_blue_bg);
                spacingLargeLayout.setBackgroundResource(R.drawable.novel_oval_gray_background);
                break;
        }
        ReadSettings.getInstance().setParaSpacing(lineSpace);
        ReadSettings.getInstance().setCharSpacing(wordSpace);
        if (pageController != null) {
            pageController.updateLayout();
        }
    }

    /**
     * Stores mode 0 to 4, matching the cover, slide, scroll, simulation and none buttons that call
     * it, and highlights that button; the auto-read button is visible only for mode 3, and an
     * existing controller switches its animation.
     */
    private void applyAnimationMode(int mode) {
        PageAnimation.Mode.getAllPageMode();
        ReadSettings.getInstance().setPageMode(mode);
        switch (mode) {
            case 0:
                coverModeButton.setBackgroundResource(R.drawable.round_blue_bg);
                slideModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                scrollModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                simulationModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                noneModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                ViewUtils.setVisibility(autoReadButton, View.INVISIBLE);
                break;
            case 1:
                coverModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                slideModeButton.setBackgroundResource(R.drawable.round_blue_bg);
                scrollModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                simulationModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                noneModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                ViewUtils.setVisibility(autoReadButton, View.INVISIBLE);
                break;
            case 2:
                coverModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                slideModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                scrollModeButton.setBackgroundResource(R.drawable.round_blue_bg);
                simulationModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                noneModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                ViewUtils.setVisibility(autoReadButton, View.INVISIBLE);
                break;
            case 3:
                coverModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                slideModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                scrollModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                simulationModeButton.setBackgroundResource(R.drawable.round_blue_bg);
                noneModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                ViewUtils.setVisibility(autoReadButton, View.VISIBLE);
                break;
            case 4:
                coverModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                slideModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                scrollModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                simulationModeButton.setBackgroundResource(R.drawable.novel_oval_gray_background);
                noneModeButton.setBackgroundResource(R.drawable.round_blue_bg);
                ViewUtils.setVisibility(autoReadButton, View.INVISIBLE);
        }
        if (pageController != null) {
            pageController.setPageAnimation(PageAnimation.Mode.getPageMode(ReadSettings.getInstance().getPageMode()));
        }
    }

    /**
     * Marks auto reading and schedules a tick every scrollDelay ms starting now; the TimerTask
     * runs on the Timer's thread, so it only posts MSG_PAGE_TICK and the scroll happens in
     * uiHandler.
     */
    private void startAutoTimer() {
        autoReading = true;
        autoTimer = new Timer();
        autoTimer.schedule(new TimerTask() {
            public void run() {
                Message msg = new Message();
                msg.what = MSG_PAGE_TICK;
                uiHandler.sendMessage(msg);
            }
        }, 0, scrollDelay);
    }

    /**
     * During auto reading a menu request opens or cancels the auto-read dialog instead of the
     * menu; opening it pauses the timer through its show callback.
     */
    private void toggleAutoDialog() {
        if (autoReadDialog.isShowing()) {
            autoReadDialog.cancel();
        } else {
            autoReadDialog.show();
        }
    }

    private FrameLayout.LayoutParams createFullLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Asks the current tab for the fiction's next content only while loadPending is set, and
     * clears it, so a second call before the tab answers through onChapterLoadResult or
     * openFiction does nothing.
     */
    private void requestFiction() {
        if (loadPending && uiHandler != null) {
            loadPending = false;
            activityHost.getCurrentTab().setFiction(fiction);
        }
    }

    /**
     * Can be called from any thread; the Boolean travels in msg.obj to MSG_BANNER_VISIBLE.
     */
    public void sendLoadingState(boolean isLoading) {
        Message msg = new Message();
        msg.what = MSG_BANNER_VISIBLE;
        msg.obj = isLoading;
        uiHandler.sendMessage(msg);
    }

    /**
     * Animates the panel only outside reading mode and only when the banner is meant to be
     * visible.
     */
    public void setBottomVisible(boolean visible) {
        if (!NovelMode.isReading && bannerVisible) {
            ViewAnimUtils.animateVisible(bottomPanel, visible);
        }
    }

    /**
     * Stores the size, shows it and re-lays out pages; the zoom buttons check the range, stepping
     * by 2 within 14 to 40.
     */
    private void setFontSize(int size) {
        ReadSettings.getInstance().setFontSize(size);
        fontSizeValueText.setText("" + size);
        if (pageController != null) {
            pageController.updateLayout();
        }
    }

    /**
     * Leaves bookmarkDao null when the database is not available; loadBook and reinitDb try again
     * later.
     */
    private void initBookmarkDb() {
        SQLiteDatabase db = NovelDbManager.getInstance(context).getDatabase();
        if(db==null)return ;
        bookmarkDao = new DbBookmarkManager(db, context);
    }

    /**
     * Appends a slot starting at 0 and not showing a novel; positions from ConfigPrefs index these
     * slots.
     */
    public void addNovelInfo() {
        novelInfos.add(new NovelTextInfo(0, false));
    }

    @Override
    public void onPageTouch() {
        maybeHideMenu();
    }

    /**
     * Shows the loading overlay only in reading mode and only for the in-progress loading message;
     * loadingFlag keeps a second loading message from restarting the GIF and the 10 s timeout. Any
     * other message hides the overlay.
     */
    @Override
    public void onLoadStatus(String message) {
        if (NovelMode.isReading) {
            if (message.contains("正在加载")) {
                if (!loadingFlag) {
                    ViewUtils.setVisibility(loadingOverlay, View.VISIBLE);
                    ViewUtils.loadGif(loadingIcon, BrowserApplication.appContext, R.drawable.loading_1);
                    Message msg = new Message();
                    msg.what = MSG_LOADING_TIMEOUT;
                    uiHandler.sendMessageDelayed(msg, 10000);
                    loadingFlag = true;
                }
            } else {
                ViewUtils.setVisibility(loadingOverlay, View.GONE);
            }
        } else {
            ViewUtils.setVisibility(loadingOverlay, View.GONE);
        }
    }

    /**
     * Sets the handler run when the banner panel is clicked and starts showing the banner.
     */
    public void setMenuClickHandler(ClickHandler handler) {
        menuClickHandler = handler;
        showBanner();
    }

    /**
     * The tab's reply to a content request: re-arms loadPending, then 1 marks the end of the book
     * for the hints and the controller, and 2 marks a failure that showPageHint retries; other
     * values only re-arm.
     */
    public void onChapterLoadResult(int result) {
        loadPending = true;
        switch (result) {
            case 1:
                chapterEnded = true;
                pageController.noNextChapter = true;
                return;
            case 2:
                loadFailed = true;
                return;
        }
    }

    /**
     * keepBookmark routes through the exit dialog, which may end in exitReading; otherwise the
     * reader is torn down: selection cleared, drawer closed, slot marked hidden, reading mode off,
     * banner back, host theme refreshed and a feedback dialog shown.
     */
    public void exitBook(boolean keepBookmark, boolean allowShow) {
        if (autoTimer != null) {
            autoTimer.cancel();
            autoTimer = null;
            autoReading = false;
        }
        if (keepBookmark) {
            showExitDialog();
        } else {
            if (catalogueAdapter != null) {
                catalogueAdapter.clearSelection();
            }
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            }
            if (tab != null && allowShow) {
                // The slot update runs only for a tab with allowShow set and a position inside
                // novelInfos, e.g. position 2 with three slots passes while position 3 is skipped.
                if (ConfigPrefs.getCurrentPosition(context) <= novelInfos.size() - 1) {
                    novelInfos.get(ConfigPrefs.getCurrentPosition(context)).setShowNovel(false);
                    tab.clearReadState();
                    removeNovelInfoFromNow();
                }
            }
            settingsLayout.setVisibility(View.GONE);
            DisplayUtils.resetStatusBar(context);
            rootLayout.setBackgroundResource(com.kwad.sdk.R.color.white);
            bookmarked = false;
            NovelMode.isReading = false;
            if (loadFailed) {
                loadFailed = false;
            }
            // In fullscreen the floating view hidden by loadBook comes back, but only when
            // allowShow is true.
            if (BrowserApplication.isFullscreen && allowShow) {
                FloatWindow.showFloatView(context);
            }
            uiHandler.removeMessages(MSG_BANNER_SWITCH);
            showBanner();
            activityHost.refreshTheme();
            catalogueAdapter.clearSelection();
            // The feedback callback opens FeedbackActivity with the current chapter URL of the
            // book just closed.
            FeedbackDialog.showDialog(context, "", 4, new FeedbackDialog.FeedbackCallback() {
                @Override
                public void onSubmit() {
                    Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                    intent.putExtra("recentlyurl", fiction.getCurrentUrl());
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Same single-request gate as requestFiction, but selects a chosen catalogue chapter on the
     * tab.
     */
    public void jumpToChapter(ChapterEntity chapter) {
        if (loadPending && uiHandler != null) {
            loadPending = false;
            tab.selectChapter(chapter);
        }
    }

    /**
     * Reapplies day or night resources to the menu, colour buttons and catalogue, re-runs
     * setColorTheme with the stored index, which also repaints the page, and recolours the status
     * labels; it reads the night flag at call time so it follows changes made elsewhere.
     */
    public void refreshTheme() {
        tabCountText.setText("" + activityHost.getTabManager().getTabCount());
        dayNightIcon.setBackgroundResource(BrowserApplication.nightTheme ? R.drawable.round_blue_bg : R.drawable.novel_bottom_button_bg);
        dayNightIcon.setImageResource(BrowserApplication.nightTheme ? R.drawable.novel_day_mode : R.drawable.novel_night_mode);
        dayNightText.setText(BrowserApplication.nightTheme ? "夜间" : "日间");
        colorButton1.setBackgroundResource(BrowserApplication.nightTheme ? R.drawable.read_theme_4 : R.drawable.read_theme_3);
        colorButton2.setBackgroundResource(BrowserApplication.nightTheme ? R.drawable.read_theme_7 : R.drawable.read_theme_6);
        colorButton3.setBackgroundResource(BrowserApplication.nightTheme ? R.drawable.read_theme_9 : R.drawable.read_theme_8);
        colorButton4.setBackgroundResource(BrowserApplication.nightTheme ? R.drawable.read_theme_11 : R.drawable.read_theme_10);
        navLine.setBackgroundResource(BrowserApplication.nightTheme ? R.color.line_212632 : R.color.color_E8E3DA);
        backWebText.setTextColor(context.getResources().getColor(BrowserApplication.nightTheme ? R.color.after_tv1 : R.color.tv_title_color));
        chapterNavText.setTextColor(context.getResources().getColor(BrowserApplication.nightTheme ? R.color.after_tv1 : R.color.tv_title_color));
        backWebText.setBackgroundResource(BrowserApplication.nightTheme ? R.drawable.shape_chapterweb_back_night : R.drawable.shape_chapterweb_back);
        chapterNavText.setBackgroundResource(BrowserApplication.nightTheme ? R.drawable.shape_chapterweb_back_night : R.drawable.shape_chapterweb_back);
        chapterText.setTextColor(context.getResources().getColor(BrowserApplication.nightTheme ? R.color.fiction_frame_tx1_n : R.color.tv_title_color));
        chapterSortText.setTextColor(context.getResources().getColor(BrowserApplication.nightTheme ? R.color.after_tv1 : R.color.tv_title_color));
        // Ascending order shows the reverse icon and descending the positive one, matching what
        // the sort toggle in onClick sets.
        if (chapterOrderAsc) {
            ViewUtils.setImageResource(chapterSortIcon, BrowserApplication.nightTheme ? R.drawable.read_catalogue_night_reverse : R.drawable.read_catalogue_day_reverse);
        } else {
            ViewUtils.setImageResource(chapterSortIcon, BrowserApplication.nightTheme ? R.drawable.read_catalogue_night_positive : R.drawable.read_catalogue_day_positive);
        }
        setColorTheme(ReadSettings.getInstance().getColorIndex());
        applyTextColors();
    }

    /**
     * Acts only while the panel is visible: hides it, empties the adapter and stops the rotation
     * chain.
     */
    public void hideBanner() {
        if (bottomPanel != null && bottomPanel.getVisibility() == View.VISIBLE) {
            bottomPanel.setVisibility(View.GONE);
            bannerVisible = false;
            bannerImages.clear();
            bannerAdapter.setData(bannerImages);
            uiHandler.removeMessages(MSG_BANNER_SWITCH);
        }
    }

    /**
     * Keeps the current tab when none is given, stores the fiction, and lets MSG_SHOW_CONTENT
     * apply it on the main thread.
     */
    public void openFiction(FictionBean fictionBean, Handler handler, Tab tab) {
        if (tab != null) {
            this.tab = tab;
        }
        this.fiction = fictionBean;
        Message msg = new Message();
        msg.what = MSG_SHOW_CONTENT;
        uiHandler.sendMessage(msg);
    }

    /**
     * Only for a slot marked as showing a novel: forces a page refresh and, 500 ms later, rebuilds
     * the reader through MSG_RESTORE_READER; a missing slot throws and is only printed.
     */
    public void reloadPage() {
        try {
            if (novelInfos.get(ConfigPrefs.getCurrentPosition(context)).isShowNovel()) {
                postPageAction(1);
                uiHandler.sendEmptyMessageDelayed(MSG_RESTORE_READER, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMenuRequest() {
        if (autoReading) {
            toggleAutoDialog();
            return;
        }
        toggleMenu();
    }

    @Override
    public List<FictionBean> getFictionList() {
        return pageController.getFictionBeanList();
    }

    /**
     * Runs on the main thread and only while loadPending is set; action 1 makes the controller
     * reload before the display is updated, any other value only updates it.
     */
    public void postPageAction(int action) {
        if (!loadPending) {
            return;
        }
        uiHandler.post(new Runnable() {
            public void run() {
                if (pageController != null) {
                    maybeHideMenu();
                    if (action == 1) {
                        pageController.forceRefresh();
                    }
                    pageController.updateDisplay();
                }
            }
        });
    }

    /**
     * Hides the menu or settings on a page touch, but not during auto reading or while the exit
     * dialog shows, so those screens keep their state.
     */
    private void maybeHideMenu() {
        if (NovelMode.isReading && !autoReading && (menuLayout.getVisibility() == View.VISIBLE || settingsPanel.getVisibility() == View.VISIBLE) && !dialogHelper.isShowing()) {
            showMenu(0);
        }
    }

    /**
     * The tip stays 3000 ms, then MSG_HIDE_TIP hides it and switches it off for later books.
     */
    @Override
    public void onBookShown() {
        ViewUtils.setVisibility(tipLayout, View.VISIBLE);
        Message message = new Message();
        message.what = MSG_HIDE_TIP;
        uiHandler.sendMessageDelayed(message, 3000);
    }

    @Override
    public void onNextRequest() {
        showPageHint();
    }

    /**
     * Explains why the next page did not turn. Each of the three toasts is limited to once per
     * 2000 ms by its own timestamp, e.g. two taps 1500 ms apart at the end of the book give one
     * toast.
     */
    public void showPageHint() {
        if (chapterEnded) {
            if (System.currentTimeMillis() - lastNoNextTime > 2000) {
                MessageToast.showToast(context, "没有下一章了", 1);
                lastNoNextTime = System.currentTimeMillis();
            }
        } else if (loadFailed) {
            // A failed load is retried here: the flag is cleared and requestFiction asks the tab
            // again if a request is allowed.
            if (System.currentTimeMillis() - lastRetryTime > 2000) {
                MessageToast.showToast(context, "加载失败,正在重试", 1);
                lastRetryTime = System.currentTimeMillis();
                loadFailed = false;
                requestFiction();
            }
        } else {
            // While the menu buttons or settings panel are visible the tap belongs to them, so no
            // loading toast is shown.
            boolean menuButtonsVisible = menuButtonLayout.getVisibility() == View.VISIBLE;
            boolean settingsVisible = settingsPanel.getVisibility() == View.VISIBLE;
            if (menuButtonsVisible) {
                return;
            }
            if (settingsVisible) {
                return;
            }
            if (System.currentTimeMillis() - lastToastTime > 2000) {
                MessageToast.showToast(context, "仍在努力加载中", 1);
                lastToastTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Ignores positions outside 0 to size minus 1, e.g. 3 with three slots.
     */
    public void removeNovelInfo(int position) {
        try {
            if (novelInfos == null || position < 0 || position > novelInfos.size() - 1) {
                return;
            }
            novelInfos.remove(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores one bookmark per book: the key is the catalogue URL from resolveCatalogUrl, while the
     * stored URL and title are those of the tab's current page. Failures are printed and reported.
     */
    private void saveBookmark() {
        try {
            String pageUrl = activityHost.getCurrentTab().getUrl();
            String pageTitle = activityHost.getCurrentTab().getTitle();
            String listUrl = resolveCatalogUrl(pageUrl);
            UrlEntity urlEntity = new UrlEntity();
            urlEntity.setUrlKey(listUrl);
            urlEntity.setUrl(pageUrl);
            urlEntity.setTitle(pageTitle);
            bookmarkDao.insert(urlEntity);
            bookmarked = true;
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.report(context, e);
        }
    }

    /**
     * Adds the current page's host to the auto-transcode block list before tearing the reader down
     * with exitBook(false, true); a failure while reading the URL skips only the first step.
     */
    void exitReading() {
        try {
            String currentUrl = tab.getUrl();
            String domain = WebUtils.getHost(currentUrl);
            AppPrefs.updateAutoTranscodeBlockDomain(context, domain, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        exitBook(false, true);
    }

    /**
     * Prefers the fiction's catalogue URL; when it is empty or does not start with http, uses the
     * page URL up to its last slash, e.g. a path ending /book/12.html gives the same path ending
     * /book. Any exception returns the URL unchanged.
     */
    private String resolveCatalogUrl(String url) {
        try {
            String listUrl = fiction.getCatalogUrl();
            if (TextUtils.isEmpty(listUrl)) {
                listUrl = url.substring(0, url.lastIndexOf("/"));
            } else if (!listUrl.toLowerCase().startsWith("http")) {
                listUrl = url.substring(0, url.lastIndexOf("/"));
            }
            return listUrl;
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * 1 shows the menu, any other value hides it; hiding also reports each changed reading setting
     * once and clears its flag, so a change is reported when the menu closes rather than on each
     * click.
     */
    private void showMenu(int visible) {
        if (visible != 1) {
            if (dayModeChanged) {
                dayModeChanged = false;
                if (BrowserApplication.nightTheme) {
                    WebUtils.reportEvent(context, "novel_night_background", "背景" + NovelMode.getBackground(context));
                } else {
                    WebUtils.reportEvent(context, "novel_day_background", "背景" + NovelMode.getBackground(context));
                }
            }
            if (fontSizeChanged) {
                fontSizeChanged = false;
                WebUtils.reportEvent(context, "novel_revise_fontsize", "字号" + NovelMode.getFontSize(context));
            }
            if (rowSpacingChanged) {
                rowSpacingChanged = false;
                WebUtils.reportEvent(context, "novel_revise_rowspacing", "行高" + NovelMode.getRowSpacing(context));
            }
        }
        activityHost.removeHistoryView();
        menuVisible = visible == 1;
        ViewAnimUtils.animateVisible(settingsPanel, false);
        // A settings panel still VISIBLE here means the call only closes that panel: menuVisible
        // is forced false and the menu bar, URL strip, buttons and read-aloud button keep their
        // state.
        if (settingsPanel.getVisibility() == View.VISIBLE) {
            menuVisible = false;
        } else {
            ViewAnimUtils.animateSlide(menuLayout, menuVisible);
            ViewAnimUtils.animateMenu(context, inputUrlText, menuVisible, this);
            ViewAnimUtils.animateVisible(menuButtonLayout, menuVisible);
            // The read-aloud button is animated only above API 23, the same level at which
            // loadBook manages it.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                ViewAnimUtils.animateFade(readAloudButton, menuVisible);
            }
        }
    }

    /**
     * With a bookmark and isAdblockEnabled set the reader exits at once; otherwise a dialog worded
     * by bookmark state asks, where confirming exits and cancelling adds the missing bookmark and
     * stays. The menu is shown behind the dialog.
     */
    private void showExitDialog() {
        if (bookmarked && BrowserApplication.isAdblockEnabled) {
            exitReading();
        } else {
            if (bookmarked) {
                dialogHelper.setTitle(context.getString(R.string.fiction_dialog_tv1));
                dialogHelper.setOkText(context.getString(R.string.fiction_dialog_ok1), BrowserApplication.nightTheme);
            } else {
                dialogHelper.setTitle(context.getString(R.string.fiction_dialog_tv2));
                dialogHelper.setOkText(context.getString(R.string.fiction_dialog_ok2), BrowserApplication.nightTheme);
            }
            dialogHelper.setCallback(new ReadDialogHelper.DialogListener() {
                public void onConfirm() {
                    if (ReadAloudService.isRunning) {
                        ReadAloudService.stop(getActivity());
                    }
                    ViewUtils.setVisibility(loadingOverlay, View.GONE);
                    exitReading();
                    dialogHelper.dismiss();
                }

                public void onCancel() {
                    if (!bookmarked) {
                        saveBookmark();
                        Toast.makeText(context, "已成功添加书签", Toast.LENGTH_LONG).show();
                        bookmarkText.setText("书签");
                    }
                    dialogHelper.dismiss();
                }
            });
            dialogHelper.show();
            showMenu(1);
        }
    }

    /**
     * Called by the controller on each page change. Reaching page 0 with no current chapter loaded
     * requests it and re-saves an existing bookmark there.
     */
    @Override
    public void onPageChanged(int chapterPos, int pagePos, int pageCount, boolean isStart) {
        if (pagePos == 0 && pageController.getCurrentChapter() == null) {
            requestFiction();
            if (bookmarked) {
                saveBookmark();
            }
        }
        // While read aloud runs, the start of a chapter or page 0 restarts speech with the new
        // page's text; other pages are left to the service's NEXT status.
        if (ReadAloudService.isRunning) {
            if (isStart) {
                startReadAloud();
                return;
            }
            if (pagePos == 0) {
                startReadAloud();
                return;
            }
        }
        // A readAloud extra on the activity's intent starts reading once, on the first page with
        // content, then is cleared so it does not start again.
        if (getActivity().getIntent().getBooleanExtra("readAloud", false) && pagePos >= 0 && pageController.getContent() != null) {
            getActivity().getIntent().putExtra("readAloud", false);
            handleMediaButton("mediaBtnPlay");
        }
    }

    /**
     * Clears readAloudStarted so progress events for earlier text are ignored until the service
     * reports a new start; blank page text starts nothing.
     */
    private void startReadAloud() {
        readAloudStarted = false;
        String text = pageController.getCurrentText();
        if (pageController != null && !TextCheck.isBlank(text)) {
            ReadAloudService.startReading(getActivity(), Boolean.FALSE, text, "XXXXX", "XXXXX", pageController.getCurrentPageNum());
        }
    }

    @Override
    public void onEmptyChapter() {

    }

    /**
     * Stops read aloud before leaving so speech does not continue over the web page.
     */
    public void stopAndExit() {
        if (ReadAloudService.isRunning) {
            ReadAloudService.stop(getActivity());
        }
        exitReading();
    }

    @Override
    public void onProgress(int progress) {
    }

    /**
     * Uses menuLayout visibility as the menu state: GONE means show, anything else means hide.
     */
    public void toggleMenu() {
        if (menuLayout.getVisibility() == View.GONE) {
            showMenu(1);
        } else {
            showMenu(0);
        }
    }

    @Override
    public void onPageCount(int count) {
    }

    @Override
    public void onFirstPage() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web, container, false);
    }

    /**
     * A flipper attached before the view existed is added now; after that, attachFlipper adds it
     * directly.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (flipper != null) {
            flipperContainer.addView(flipper);
        }
    }

    /**
     * Result code 5001 re-reads whether the book's catalogue key is still bookmarked after the
     * bookmark screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (resultCode == 5001) {
            try {
                String url = activityHost.getCurrentTab().getUrl();
                String pageUrl = resolveCatalogUrl(url);
                bookmarked = bookmarkDao.isBookmarked(pageUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * A settings dialog open during a configuration change is rebuilt with the same URL and type 5
     * and shown again.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (settingDialog != null && settingDialog.isShowing()) {
            settingDialog.cancel();
            settingDialog = null;
            SettingDialog.Builder builder = new SettingDialog.Builder(context);
            builder.setCallback(this);
            builder.setUrl(fiction.getCurrentUrl());
            builder.setType(5);
            settingDialog = builder.create();
            settingDialog.show();
        }
    }

    /**
     * Set by the readAloudStart event and cleared by startReadAloud; readAloudNumber events move
     * the page highlight only while it is true.
     */
    private boolean readAloudStarted;
    private PageController pageController;
    private PageView pageView;
    /**
     * True while the loading overlay and its 10 s timeout are active.
     */
    private boolean loadingFlag = false;
    /**
     * Non-null while auto-read ticks are scheduled; every stop path cancels it and sets it to
     * null, which startAutoTimer's callers test.
     */
    Timer autoTimer = new Timer();
    private ReadDialogHelper dialogHelper;
    private FictionBean fiction;
    /**
     * Single-request gate shared by requestFiction, jumpToChapter and postPageAction; set when
     * content arrives or a book opens, cleared when a request goes out.
     */
    private boolean loadPending;
    private DbBookmarkManager bookmarkDao;
    private ViewFlipper flipper;
    private FrameLayout flipperContainer;
    private ClickHandler menuClickHandler;
    /**
     * Tab whose PageView, fiction and chapter requests the reader uses; set by openFiction.
     */
    private Tab tab;

    /**
     * True while the menu bar is shown; set by showMenu and cleared by the auto-read dialog's
     * dismiss.
     */
    public boolean menuVisible = false;
    private String nextPageUrl;       //目录更多列表url
    /**
     * True while a load-more request is out, so the next catalogue result is added to the list
     * instead of replacing it.
     */
    private boolean catalogReloading = false;
    private boolean chapterOrderAsc = true;                //章节目录排序方式，默认正序
    private TextView readAloudButton;

    private SettingDialog settingDialog;
    private boolean autoReading = false;

    /**
     * Flags for changed reading settings; showMenu reports and clears each when the menu is
     * hidden.
     */
    boolean dayModeChanged = false;
    boolean fontSizeChanged = false;
    boolean rowSpacingChanged = false;

    /**
     * Time of the last toast of each kind, for the 2000 ms limit in showPageHint.
     */
    private long lastToastTime = 0;
    private long lastNoNextTime = 0;
    private long lastRetryTime = 0;
    /**
     * Set when the tab reports no next chapter; cleared when MSG_SHOW_CONTENT refreshes a chapter.
     */
    private boolean chapterEnded = false;
    /**
     * Set when the tab reports a failed load; showPageHint retries and clears it, as do chapter
     * clicks and exitBook.
     */
    public boolean loadFailed = false;

    /**
     * Last status posted by the read-aloud service; handleMediaButton chooses its action from it.
     */
    private ReadAloudService.Status readAloudStatus = ReadAloudService.Status.STOP;

    /**
     * Attempts of the page-turn retry loop in upAloudState; reset to 0 on success or after giving
     * up.
     */
    private int loopCount = 0;

    /**
     * Object exposed to the catalogue page script as toApp; its methods run on the WebView's
     * JavaScript bridge thread rather than the main thread, so results are handed to uiHandler.
     */
    class JsBridge {
        @JavascriptInterface
        public void reloadNextChapter() {
            tab.reloadNext();
        }

        @JavascriptInterface
        public void sendTranscodeWordless(String url) {
            try {
                // Reports the page URL, UTF-8 URL-encoded, to the transcodewordless path under
                // WebUtils.logUrl; encoding or request failures are printed.
                HttpClient2.openUrl(context, WebUtils.logUrl + "transcodewordless?url=" + URLEncoder.encode(url, "utf-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Packs the script's JSON into a MSG_CATALOG_LOAD message; the first result after a reset
         * sets loadState 1, any later or post-timeout one sets 2, which the handler turns into the
         * error view.
         */
        @JavascriptInterface
        public void setMenuInfo(String menuInfo) {
            Message msg = new Message();
            msg.obj = menuInfo;
            msg.what = MSG_CATALOG_LOAD;
            loadState = loadState == 0 ? 1 : 2;
            uiHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void loadNextpage() {
        }
    }

    /**
     * Replaces any ViewFlipper already in the container with this one at full size; before the
     * view exists only the reference is kept, for onActivityCreated.
     */
    public void attachFlipper(ViewFlipper viewFlipper) {
        try {
            flipper = viewFlipper;
            if (flipperContainer != null && viewFlipper != null) {
                for (int i = 0; i < flipperContainer.getChildCount(); i++) {
                    if (flipperContainer.getChildAt(i) instanceof ViewFlipper) {
                        flipperContainer.removeViewAt(i);
                    }
                }
                flipperContainer.addView(flipper, createFullLayoutParams());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void detachFlipper(ViewFlipper viewFlipper) {
        if (flipperContainer != null) {
            flipperContainer.removeView(viewFlipper);
        }
    }

    /**
     * Finds the flipper container before building the rest so attachFlipper can use it, then
     * clears the host's read state.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        flipperContainer = view.findViewById(R.id.view_flipper_container);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        initCatalogueViews(view);
        activityHost.clearReadState();
    }

    /**
     * shouldCreate true builds a new controller on the tab's PageView and marks the current slot
     * as showing; false reuses the existing pageView. Either way the stored spacing and animation
     * are reapplied, reading mode is entered, the bookmark label updated, the menu shown and the
     * banner hidden; an exception ends the method early and is only printed.
     */
    public void loadBook(boolean shouldCreate) {
        try {
            if (shouldCreate) {
                pageView = tab.getPageView();
                pageController = pageView.createController(fiction, this, this);
            }
            pageView.setTouchListener(this);
            // Recovers the level from the exact values setSpacing stores: 1.8 is level 1, 1.2
            // level 2, 0.6 level 3; any other value is reset to level 2.
            if (ReadSettings.getInstance().getParaSpacing() == 1.8f) {
                setSpacing(1);
            } else if (ReadSettings.getInstance().getParaSpacing() == 1.2f) {
                setSpacing(2);
            } else if (ReadSettings.getInstance().getParaSpacing() == 0.6f) {
                setSpacing(3);
            } else {
                setSpacing(2);
            }
            applyAnimationMode(ReadSettings.getInstance().getPageMode());
            // Read-aloud controls are switched only above API 23; a running service shows the
            // player and hides the start button.
            if (Build.VERSION.SDK_INT > 23) {
                if (ReadAloudService.isRunning) {
                    ViewUtils.setVisibility(readAloudLayout, View.VISIBLE);
                    ViewUtils.setVisibility(readAloudButton, View.GONE);
                } else {
                    ViewUtils.setVisibility(readAloudLayout, View.GONE);
                    ViewUtils.setVisibility(readAloudButton, View.VISIBLE);
                }
            }
            if (shouldCreate) {
                if (ConfigPrefs.getCurrentPosition(context) <= novelInfos.size() - 1) {
                    NovelTextInfo info = novelInfos.get(ConfigPrefs.getCurrentPosition(context));
                    info.setShowNovel(true);
                }
            }
            settingsLayout.setVisibility(View.VISIBLE);
            // Counts the book only when neither ConfigPrefs flag is set.
            if (!ConfigPrefs.getHwComment(context) && !ConfigPrefs.getCancelNovelDialog(context)) {
                ConfigPrefs.updateFictionNum(context, 1);
            }
            if (BrowserApplication.isFullscreen) {
                FloatWindow.hideFloatView(context);
            }
            // From here page touches, menus and banners follow reading mode, and loadPending
            // allows the first content request.
            NovelMode.isReading = true;
            loadPending = true;
            refreshTheme();
            String currentUrl = activityHost.getCurrentTab().getUrl();
            String pageUrl = resolveCatalogUrl(currentUrl);
            // The database may have been unavailable when the view was created, so the manager is
            // built now if needed.
            if(bookmarkDao==null){
                initBookmarkDb();
            }
            try {
                bookmarked = bookmarkDao.isBookmarked(pageUrl);
                bookmarkText.setText(bookmarked ? "书签" : "加书签");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Opening a book shows the menu at once; hideBanner then stops the banner rotation.
            showMenu(1);
            ReadModeUtil.updateState(context, 1);
            hideBanner();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reinitDb() {
        initBookmarkDb();
    }

    public void removeNovelInfoFromNow() {
    }

    /**
     * Updates the host's title bar, then shows its bars when this fragment becomes visible and
     * hides its search screen when it is hidden.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        activityHost.updateTitleBar(0);
        if (!hidden) {
            activityHost.showBars();
        } else {
            activityHost.hideSearchScreen();
        }
    }

    public interface ClickHandler {
        void onClick();
    }

    /**
     * The float view is shown when the download flag is off and the fragment is visible outside
     * reading mode; auto reading paused by onPause restarts its timer here.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!BrowserApplication.isDownloadEnabled) {
            if (isVisible() && !NovelMode.isReading) {
                FloatWindow.showFloatView(context);
            }
        }
        if (autoReading && autoTimer == null) {
            startAutoTimer();
        }
    }

    /**
     * Auto reading is paused with the fragment: the timer is cancelled and the dialog shown, and
     * onResume restarts ticking while autoReading is still set.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (autoReading) {
            if (autoTimer != null) {
                autoTimer.cancel();
                autoTimer = null;
            }
            autoReadDialog.show();
        }
    }

    /**
     * Base read-aloud speed; the speed list offers 0.5 to 4 times this value.
     */
    private static final int DEFAULT_READ_SPEED = 10;

    /**
     * Single click dispatcher for every view registered in bindViews and initCatalogueViews,
     * chosen by view id.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // An existing bookmark opens the bookmark list, whose result onActivityResult handles;
            // otherwise one is saved and the label changes.
            case R.id.bookmark_layout:
                if (bookmarked) {
                    Intent bookmarksIntent = new Intent();
                    bookmarksIntent.putExtra("position", 1);
                    bookmarksIntent.setClass(context, BookmarkHistoryActivity.class);
                    ((BrowserActivity) context).startActivityForResult(bookmarksIntent, 0);
                } else {
                    saveBookmark();
                    Toast.makeText(context, "已成功添加书签", Toast.LENGTH_LONG).show();
                    bookmarkText.setText("书签");
                }
                return;
            // Tapping the menu area asks the host to exit the book with the bookmark prompt.
            case R.id.menu_layout:
                activityHost.exitBook(true);
                return;
            // Stop button: hides the player, restores the start button only if the menu buttons
            // are visible, resets the play icon and stops the service.
            case R.id.play_icon:
                ViewUtils.setVisibility(this.readAloudLayout, View.GONE);
                ViewUtils.setVisibility(this.playIcon, View.GONE);
                if (this.menuButtonLayout.getVisibility() == View.VISIBLE) {
                    ViewUtils.setVisibility(this.readAloudButton, View.VISIBLE);
                }
                ViewUtils.setImageResource(this.playButtonIcon, R.drawable.read_aloud_button_playing);
                ReadAloudService.stop(getContext());
                return;
            case R.id.play_button_icon:
                handleMediaButton("mediaBtnPlay");
                return;
            case R.id.banner_container:
                if (menuClickHandler != null) {
                    menuClickHandler.onClick();
                }
                return;
            // Nothing to sort with an empty list. Toggling flips the order flag, icon, label and
            // pull refresh, which is on only in descending order; the adapter reverses its list
            // and the view scrolls to the current chapter.
            case R.id.ll_chapter_sort:
                if (catalogueAdapter.getChapters() == null || catalogueAdapter.getChapters().size() == 0) {
                    return;
                }
                if (chapterOrderAsc) {
                    ViewUtils.setImageResource(chapterSortIcon, BrowserApplication.nightTheme ? R.drawable.read_catalogue_night_reverse : R.drawable.read_catalogue_day_reverse);
                    TextHelper.setViewText(chapterSortText, "倒序排序");
                    chapterOrderAsc = false;
                    refreshLayout.setEnableRefresh(true);
                } else {
                    ViewUtils.setImageResource(chapterSortIcon, BrowserApplication.nightTheme ? R.drawable.read_catalogue_night_positive : R.drawable.read_catalogue_day_positive);
                    TextHelper.setViewText(chapterSortText, "正序排序");
                    chapterOrderAsc = true;
                    refreshLayout.setEnableRefresh(false);
                }
                catalogueAdapter.reverseOrder();
                for (int i = 0; i < catalogueAdapter.getChapters().size(); i++) {
                    if (catalogueAdapter.getChapters().get(i).getLink().equals(fiction.getCurrentUrl())) {
                        chapterList.scrollToPosition(i);
                    }
                }
                catalogueAdapter.notifyDataSetChanged();
                return;
            // Switches the stored browser_model between day and night with a synchronous commit,
            // together with the global night flag; a value that is neither leaves both. The theme,
            // host fragment and reader colours are then reapplied.
            case R.id.day_night_layout:
                if ("day".equals(prefs.getString("browser_model", "day"))) {
                    prefs.edit().putString("browser_model", "night").commit();
                    BrowserApplication.nightTheme = true;
                    WebUtils.reportEvent(context, "novel_daymode");
                } else if ("night".equals(prefs.getString("browser_model", "day"))) {
                    prefs.edit().putString("browser_model", "day").commit();
                    BrowserApplication.nightTheme = false;
                    WebUtils.reportEvent(context, "novel_nightmode");
                }
                dayNightIcon.setBackgroundResource(BrowserApplication.nightTheme ? R.drawable.round_blue_bg : R.drawable.novel_bottom_button_bg);
                dayNightIcon.setImageResource(BrowserApplication.nightTheme ? R.drawable.novel_day_mode : R.drawable.novel_night_mode);
                dayNightText.setText(BrowserApplication.nightTheme ? "夜间" : "日间");
                ThemeManager.getInstance().getCurrentTheme().apply();
                activityHost.getFragment().applyThemeMode(prefs.getString("browser_model", "day"));
                ReadSettings.getInstance().apply();
                pageView.setBackground(ReadSettings.getInstance().getBackgroundDrawable(getActivity()));
                loadingOverlay.setBackground(ReadSettings.getInstance().getBackgroundDrawable(getActivity()));
                DisplayUtils.setStatusBarColor(context, ReadSettings.getInstance().getStatusBarColor());
                if (pageController != null) {
                    pageController.refreshPage();
                }
                return;
            // Saves the current chapter list and chapter and page positions into the current slot,
            // which MSG_RESTORE_READER reads back, then saves a bookmark; any running read aloud
            // is stopped first.
            case R.id.mark_page:
                if (ReadAloudService.isRunning) {
                    ReadAloudService.stop(getActivity());
                }
                NovelMode.setLabelOpened(context, true);
                int position = ConfigPrefs.getCurrentPosition(this.context);
                this.novelInfos.get(position).setFictionBeanList(this.pageController.getFictionBeanList());
                this.novelInfos.get(position).setCurChapterPos(this.pageController.getCurChapterPos());
                this.novelInfos.get(position).setCurPagePos(this.pageController.getCurPagePos());
                saveBookmark();
                WebUtils.reportEvent(context, "novel_label");
                return;
            // Replaces the menu with the settings panel; showMenu then closes only the panel while
            // it is visible.
            case R.id.web_settings_button:
                menuButtonLayout.setVisibility(View.GONE);
                menuLayout.setVisibility(View.GONE);
                inputUrlText.setVisibility(View.GONE);
                readAloudButton.setVisibility(View.GONE);
                ViewAnimUtils.animateVisible(settingsPanel, true);
                WebUtils.reportEvent(context, "novel_setting");
                return;
            // A running read-aloud service is stopped and its player hidden before the auto-read
            // dialog opens, whose start callback begins ticking.
            case R.id.auto_read:
                if (ReadAloudService.isRunning) {
                    ReadAloudService.stop(getActivity());
                    ViewUtils.setVisibility(this.readAloudLayout, View.GONE);
                    ViewUtils.setVisibility(this.playIcon, View.GONE);
                    ViewUtils.setImageResource(this.playButtonIcon, R.drawable.read_aloud_button_playing);
                }
                ViewUtils.setVisibility(this.settingsPanel, View.GONE);
                this.autoReadDialog.show();
                ToastUtil.showCustomToast(this.context, "已开启自动阅读");
                WebUtils.reportEvent(context, "novel_autoreading");
                return;
            case R.id.mode_none:
                applyAnimationMode(4);
                return;
            case R.id.mode_simulation:
                applyAnimationMode(3);
                return;
            case R.id.mode_cover:
                applyAnimationMode(0);
                return;
            case R.id.mode_scroll:
                applyAnimationMode(2);
                return;
            case R.id.mode_slide:
                applyAnimationMode(1);
                return;
            case R.id.bg_color_1:
                setColorTheme(1);
                return;
            case R.id.font_color_2:
                setColorTheme(2);
                return;
            case R.id.font_color_3:
                setColorTheme(3);
                return;
            case R.id.host_color_4:
                setColorTheme(4);
                return;
            case R.id.tip_layout:
                Message tipMessage = new Message();
                tipMessage.what = MSG_HIDE_TIP;
                uiHandler.sendMessage(tipMessage);
                return;
            // The button carries the refresh label after a network error; it then shows the
            // loading view and reloads the catalogue with a 5000 ms timeout. With any other label
            // the case falls through to going back to the web catalogue.
            case R.id.tv_catalogure_empty:
                if (catalogueEmptyText.getText().toString().contains("刷新")) {
                    ViewUtils.setVisibility(loadingLayout, View.VISIBLE);
                    ViewUtils.setVisibility(loadedLayout, View.GONE);
                    catalogueAdapter.setCatalogUrl(fiction.getCatalogUrl());
                    Message reloadMessage = new Message();
                    reloadMessage.what = MSG_CATALOG_LOAD;
                    uiHandler.sendMessageDelayed(reloadMessage, 5000);
                    webView.loadUrl(fiction.getCatalogUrl());
                    return;
                }
                // otherwise the button reads "back to the web catalogue": same as tv_back_web
            case R.id.tv_back_web:
                // Leaves the reader, closes the drawer and loads the catalogue page in the tab.
                exitReading();
                drawerLayout.closeDrawer(Gravity.LEFT);
                try {
                    tab.loadUrl(fiction.getCatalogUrl(), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                WebUtils.reportEvent(context, "novel_back_webpage");
                return;
            // Opens a picker over the select options parsed from the catalogue; choosing one loads
            // that page into the catalogue web view, whose result then replaces the list as a
            // first load.
            case R.id.tv_chapter_nav:
                if (selectEntities.size() == 0) {
                    return;
                }
                BookController.showChapterPicker(getActivity(), selectEntities, new BookController.ChapterSelectListener() {
                    public void onChapterSelected(ChapterEntity selectEntity) {
                        webView.loadUrl(selectEntity.getLink());
                    }
                });
                return;
            // Clicks act only when ClickThrottle.isClickAllowed is true. Steps of 2 up to 40: 38
            // goes to 40, while 40 would give 42 and is refused with a toast.
            case R.id.font_size_zoom_in:
                if (ClickThrottle.isClickAllowed(context)) {
                    int fontSize = ReadSettings.getInstance().getFontSize() + 2;
                    if (fontSize > 40) {
                        Toast.makeText(context, "超出调整范围了", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        setFontSize(fontSize);
                        return;
                    }
                } else {
                    return;
                }
            case R.id.reading_seek_1:
                if (ClickThrottle.isClickAllowed(context)) {
                    setSpacing(1);
                    return;
                } else {
                    return;
                }
            case R.id.reading_seek_3:
                if (ClickThrottle.isClickAllowed(context)) {
                    setSpacing(3);
                    return;
                } else {
                    return;
                }
            case R.id.reading_seek_2:
                if (ClickThrottle.isClickAllowed(context)) {
                    setSpacing(2);
                    return;
                } else {
                    return;
                }
            // Opening the catalogue ends auto reading. Without a catalogue URL only a toast shows;
            // otherwise the status bar is recoloured and the drawer opens.
            case R.id.catalogue_button:
                if (autoTimer != null && autoReading) {
                    autoTimer.cancel();
                    autoTimer = null;
                    autoReading = false;
                }
                WebUtils.reportEvent(context, "novel_catalogue");
                if (TextUtils.isEmpty(fiction.getCatalogUrl())) {
                    ToastUtil.showCustomToast(context, "未解析到目录");
                    return;
                }
                DisplayUtils.setStatusBarColor(context, Color.parseColor(BrowserApplication.nightTheme ? "#0f1217" : "#FBF6EC"));
                drawerLayout.openDrawer(Gravity.LEFT);
                catalogueAdapter.setCurrentUrl(fiction.getCurrentUrl());
                catalogueAdapter.setTitle(fiction.getTitle());
                catalogueAdapter.updateList();
                // Chapters already loaded for the same catalogue URL are reused: the list scrolls
                // to the current chapter and no page is loaded.
                if (catalogueAdapter.getChapters() != null && catalogueAdapter.getChapters().size() != 0 && catalogueAdapter.getCatalogUrl().equals(fiction.getCatalogUrl())) {
                    for (int i = 0; i < catalogueAdapter.getChapters().size(); i++) {
                        if (catalogueAdapter.getChapters().get(i).getLink().equals(fiction.getCurrentUrl())) {
                            chapterList.scrollToPosition(i);
                            catalogueAdapter.notifyDataSetChanged();
                            return;
                        }
                    }
                    catalogueAdapter.notifyDataSetChanged();
                    return;
                }
                ViewUtils.loadGif(loadingChapterIcon, BrowserApplication.appContext, R.drawable.loading_1);
                ViewUtils.setVisibility(loadingLayout, View.VISIBLE);
                ViewUtils.setVisibility(loadedLayout, View.GONE);
                catalogueAdapter.setCatalogUrl(fiction.getCatalogUrl());
                // A fresh load restarts the handshake at 0 and posts the 20 s timeout before
                // loading, so a result arriving first moves loadState to 1 and removes the
                // timeout.
                loadState = 0;
                Message msg = new Message();
                msg.what = MSG_CATALOG_LOAD;
                uiHandler.sendMessageDelayed(msg, 20000);
                webView.loadUrl(fiction.getCatalogUrl());
                return;
            // Steps of 2 down to 14: 16 goes to 14, while 14 would give 12 and is refused with a
            // toast.
            case R.id.font_size_zoom_out:
                if (ClickThrottle.isClickAllowed(context)) {
                    int smallerFontSize = ReadSettings.getInstance().getFontSize() - 2;
                    if (smallerFontSize < 14) {
                        Toast.makeText(context, "超出调整范围了", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        setFontSize(smallerFontSize);
                        return;
                    }
                } else {
                    return;
                }
            // Start button for read aloud; refused while the service already runs or no controller
            // exists, otherwise shows the player and starts through handleMediaButton.
            case R.id.loading_nav_text:
                if (ReadAloudService.isRunning) {
                    Toast.makeText(context, "朗读正在运行,不能自动翻页", Toast.LENGTH_SHORT).show();
                    return;
                } else if (pageController == null) {
                    Toast.makeText(context, "朗读正在运行,不能自动翻页", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    ViewUtils.setVisibility(readAloudLayout, View.VISIBLE);
                    ViewUtils.setVisibility(readAloudButton, View.GONE);
                    handleMediaButton("mediaBtnPlay");
                    return;
                }
            // Opens the feedback dialog for the current chapter URL, with the window set to pan
            // for the keyboard.
            case R.id.input_url_text:
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                FeedbackDialog.showWithUrl(context, fiction.getCurrentUrl());
                return;
            default:
                return;
        }
    }

    /**
     * Dropping all handler messages stops pending timeouts, banner steps and reader restores; the
     * EventBus registration made in onStart is removed here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHandler.removeCallbacksAndMessages(null);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Progress events from the read-aloud service, delivered on the main thread: readAloudStart
     * gives the text length and readAloudNumber the position reached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSendMessageEvent(MessageEvent sendMessageEvent) {
        Bundle data = sendMessageEvent.getBundle();
        String action = sendMessageEvent.getAction();
        switch (action) {
            case "readAloudStart":
                int textLength = data.getInt("readAloudStart", 0);
                readAloudStarted = true;
                if (pageController != null) {
                    pageController.startReadAloud(textLength);
                }
                break;
            case "readAloudNumber":
                int readNumber = data.getInt("readAloudNumber", 0);
                if (pageController == null || !readAloudStarted) {
                    return;
                }
                pageController.updateReadNumber(readNumber);
                return;
        }
    }

    /**
     * Status changes of the read-aloud service on the main thread; the status is stored for
     * handleMediaButton before acting on it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void upAloudState(ReadAloudService.Status status) {
        readAloudStatus = status;
        switch (status) {
            case NEXT:
                if (pageController != null) {
                    // NEXT asks the controller to turn the page; when it cannot, speech stops, the
                    // start button returns and a retry loop runs on uiHandler.
                    if (!pageController.nextPage()) {
                        ReadAloudService.stop(getActivity());
                        ViewUtils.setVisibility(readAloudLayout, View.GONE);
                        ViewUtils.setVisibility(readAloudButton, View.VISIBLE);
                        // the chapter awaited is shown at its first page when it comes: reading goes on there
                        final int awaited = pageController.getCurrentChapter() == null ? pageController.getCurChapterPos() : -1;
                        // keep trying to turn the page until the next chapter is ready, on the main thread
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Gives up after eleven attempts about 300 ms apart, roughly 3.6
                                // s, and resets the counter for the next time.
                                if (loopCount > 10) {
                                    loopCount = 0;
                                    return;
                                }
                                loopCount++;
                                // Success is either the awaited chapter now loaded at its
                                // position, where it is already shown, or a page turn that works;
                                // speech then restarts on that page.
                                boolean nextPage = pageController.getCurChapterPos() == awaited && pageController.getCurrentChapter() != null || pageController.nextPage();
                                if (nextPage) {
                                    startReadAloud();
                                    loopCount = 0;
                                } else {
                                    uiHandler.postDelayed(this, 300);
                                }
                            }
                        }, 300);

                    }
                } else {
                    ReadAloudService.stop(getActivity());
                }
                return;
            // Playing shows the speed list and hides the start and resume buttons; pausing swaps
            // the icon, shows the resume button and hides the speed list.
            case PLAY:
                ViewUtils.setImageResource(playButtonIcon, R.drawable.read_aloud_button_playing);
                ViewUtils.setVisibility(readAloudButton, View.GONE);
                ViewUtils.setVisibility(playIcon, View.GONE);
                ViewUtils.setVisibility(readSpeedList, View.VISIBLE);
                return;
            case PAUSE:
                ViewUtils.setImageResource(playButtonIcon, R.drawable.read_aloud_button_paused);
                ViewUtils.setVisibility(readAloudButton, View.GONE);
                ViewUtils.setVisibility(playIcon, View.VISIBLE);
                ViewUtils.setVisibility(readSpeedList, View.INVISIBLE);
                return;
            // Any other status redraws the page with offset 0, then with offsets -1 and 1.
            default:
                pageView.setPageOffset(0);
                pageView.invalidate();
                pageView.setPageOffset(-1);
                pageView.setPageOffset(1);
                pageView.invalidate();
        }
    }

    /**
     * Chooses an action from the service status: a service that is not running forces STOP, and
     * STOP starts reading the current page; while paused, play resumes; while playing, play pauses
     * and next turns the page.
     */
    public void handleMediaButton(String action) {
        if (!ReadAloudService.isRunning) {
            this.readAloudStatus = ReadAloudService.Status.STOP;
            ReadAloudHelper.stopService(getActivity());
        }
        switch (this.readAloudStatus) {
            case PAUSE:
                switch (action) {
                    case "mediaBtnNext":
                        if (this.pageController != null) {
                            this.pageController.prevPage();
                        }
                        ReadAloudService.resume(getActivity());
                        return;
                    case "mediaBtnPlay":
                        ReadAloudService.resume(getActivity());
                        return;
                    case "mediaBtnPrev":
                        ReadAloudService.setPosition(getContext(), 361);
                        ReadAloudService.startFromPosition(getActivity());
                        return;
                    default:
                        return;
                }
            case PLAY:
                switch (action) {
                    case "mediaBtnNext":
                        if (this.pageController != null) {
                            this.pageController.nextPage();
                        }
                        return;
                    case "mediaBtnPlay":
                        ReadAloudService.pause(getActivity());
                        return;
                    case "mediaBtnPrev":
                        ReadAloudService.setPosition(getContext(), 10);
                        ReadAloudService.playFromPosition(getActivity());
                        return;
                    default:
                        return;
                }
            default:
                startReadAloud();
                return;
        }
    }
}
