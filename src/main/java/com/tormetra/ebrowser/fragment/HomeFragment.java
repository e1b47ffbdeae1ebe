/*
 * Hosts the browser home page around one HomeListviewHeader view, which is moved between two
 * containers. In list mode it sits inside clickScrollView; in header mode it sits in
 * bottomContainer and headerScrollView is shown. switchToList and switchToHeader move the view and
 * flip visibility. newInstance stores the controller and tab in static fields, so every instance
 * shares them. The lifecycle order matters: onAttach captures the callback, onViewCreated
 * registers with EventBus and builds the views, and onActivityCreated binds weather to the header
 * built by then. Sticky EventBus strings and onHiddenChanged trigger reloads.
 */
package com.tormetra.ebrowser.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.core.controller.BrowserCallback;
import com.tormetra.ebrowser.core.controller.Tab;
import com.tormetra.ebrowser.entity.WeatherInfo;
import com.tormetra.ebrowser.FloatWindow;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.ebrowser.utils.DisplayUtils;
import com.tormetra.ebrowser.view.HomeListviewHeader;
import com.tormetra.ebrowser.view.headerScrollView.ClickScrollView;
import com.tormetra.ebrowser.view.headerScrollView.HeaderScrollView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends StatisticFragment {

    /**
     * Writes the static controller and tab before returning the instance, so a later call replaces
     * them for every existing HomeFragment as well.
     */
    public static HomeFragment newInstance(BrowserCallback controller, Tab currentTab) {
        HomeFragment.controller = controller;
        HomeFragment.currentTab = currentTab;
        return new HomeFragment();
    }

    private static Tab currentTab;

    private ClickScrollView clickScrollView;
    private HeaderScrollView headerScrollView;

    private LinearLayout topContainer, bottomContainer;

    private HomeListviewHeader listHeader;
    /**
     * Set in onAttach only when the activity implements HomeCallback; otherwise it stays null and
     * the header is built with null.
     */
    private HomeCallback callback;
    private static BrowserCallback controller;

    public interface HomeCallback {
        void onUrlChosen(String url);
    }
    /**
     * Filled by layoutRunnable from the manifest meta-data; it keeps its previous value, empty at
     * first, if the package lookup fails.
     */
    String channel = "";

    /**
     * Set by requestRefresh and consumed, once, the next time onHiddenChanged shows the fragment.
     */
    public boolean needRefresh = false;
    /**
     * True only in header mode; isHeaderScrolledTop returns false whenever it is false.
     */
    private boolean isHeaderShown = false;
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

            }
        }
    };


    // Item widths for the four- and three-column layouts
    int itemWidthFour;
    int itemWidthThree;

    /**
     * Puts the page into list mode. The header is added only when the scroll view has no child, so
     * repeated calls never add it twice.
     */
    private void resetListView() {
        isHeaderShown = false;
        clickScrollView.setVisibility(View.VISIBLE);
        headerScrollView.setVisibility(View.GONE);
        if (clickScrollView.getChildCount() ==0)
        clickScrollView.addView(listHeader);
    }

    /**
     * Does nothing if the target already has a child. Otherwise it first detaches the header from
     * its current parent, because Android refuses to add a view that already has a parent.
     */
    private static void attachHeader(ViewGroup target, HomeListviewHeader header) {
        if (target.getChildCount() == 0) {
            if (header != null) {
                ViewGroup currParent = (ViewGroup) header.getParent();
                if (currParent != null) {
                    currParent.removeView(header);
                }

            }
            target.addView(header);
        }
    }

    /**
     * Runs later on the main thread and stops early if the activity is gone or finishing, because
     * it reads the window manager and package manager through it.
     */
    private final Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {

            if (activity == null) {
                return;
            } else if (activity.isFinishing()) {
                return;
            }
            Display display = activity.getWindowManager().getDefaultDisplay();

            int width = display.getWidth();
            int height = display.getHeight();

            // Using the shorter side keeps the item widths the same in both orientations. On a
            // 1080x1920 display where dp(46) gives 138, for example: (1080-138)/4 = 235 and
            // (1080-138)/3 = 314, with integer division dropping the remainder.
            int shorterSide = width > height ? height : width;
            itemWidthFour = (shorterSide - DisplayUtils.dp(46)) / 4;
            itemWidthThree = (shorterSide - DisplayUtils.dp(46)) / 3;

            try {
                ApplicationInfo appInfo = activity.getPackageManager()
                        .getApplicationInfo(activity.getPackageName(),
                                PackageManager.GET_META_DATA);
                // Gives null if the key is absent from the meta-data.
                channel = appInfo.metaData.getString("UMENG_CHANNEL");
            }catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }
            // With news turned off, list mode is forced again, as in resetListView. The header is
            // first taken out of bottomContainer so that attaching it to the scroll view succeeds.
            if (!ConfigPrefs.getNewsOpen(activity)) {
                clickScrollView.setVisibility(View.VISIBLE);
                headerScrollView.setVisibility(View.GONE);
                // Takes the header back from header mode's container.
                if (bottomContainer!=null) {
                    bottomContainer.removeView(listHeader);
                }

                if (clickScrollView.getChildCount() == 0)
                clickScrollView.addView(listHeader);


            }
        }
    };
    /**
     * Must run before anything that touches listHeader. It builds the header with the callback
     * from onAttach and the static controller, then starts in list mode.
     */
    private void initViews(View view) {

        topContainer = (LinearLayout) view.findViewById(R.id.top_container);
        bottomContainer = view.findViewById(R.id.home_bottom_container);
        clickScrollView = (ClickScrollView) view.findViewById(R.id.scrollview_list);

        headerScrollView = (HeaderScrollView) view.findViewById(R.id.scrollview_header);
        listHeader = new HomeListviewHeader(activity, callback, controller);

        resetListView();

        showNewUpload();

    }


    /**
     * Sticky, so a string posted before this fragment registered is still delivered after
     * registration, on the main thread. Strings other than "show_new" and "refreshLable" are
     * ignored.
     */
    @Subscribe(sticky = true,threadMode = ThreadMode.MAIN)
    public void changeUpLoadViewState(String msg) {
        if (msg != null) {
            if (msg.equals("show_new")) {
                showNewUpload();
            } else if (msg.equals("refreshLable")) {
                // The reload flag is set first, then items are reloaded at once.
                refreshLabel();
                listHeader.reloadItems();
            }
        }

    }
    private void showNewUpload() {

    }

    public boolean isAvailable() {
        return true;
    }


    public void onTabShown() {

    }

    /**
     * Runs after onViewCreated, so listHeader already exists here. In fullscreen, the controller
     * is told the page loaded and downloads are turned off.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        super.onActivityCreated(bundle);
        if (BrowserApplication.isFullscreen) {
            controller.onPageLoaded();
            BrowserApplication.isDownloadEnabled = false;
        }
        WeatherInfo weatherInfo = controller.getWeather();
        if (weatherInfo != null) {
            listHeader.bindWeather(weatherInfo);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement HomeCallback, the cast fails and callback stays
            // null.
            this.callback = (HomeCallback) activity;
        } catch (ClassCastException e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.view_list_home, container, false);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onViewCreated, so events stop arriving once the fragment
        // is destroyed.
        EventBus.getDefault().unregister(this);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            try {
                // Wrapped in its own try, so a missing tab or WebView does not stop the steps
                // after it.
                controller.getTabManager().getSelectedTab().getWebView().stopLoading();
            } catch (Exception e) {
                e.printStackTrace();
            }
            controller.closeTab(currentTab);
            updateHeader();
            // The news preference picks the mode, and the flag is cleared so a refresh request is
            // applied only once.
            if (needRefresh) {
                if (ConfigPrefs.getNewsOpen(activity)) {
                    switchToHeader();
                } else {
                    switchToList();
                }
                needRefresh = false;
            }
            // In fullscreen, the URL input comes back, the fullscreen flags are set, the float
            // window is hidden and downloads stay off.
            if (BrowserApplication.isFullscreen) {
                controller.showUrlInput();
                controller.setFullscreenFlags(true);
                FloatWindow.hideFloatView(activity);
                controller.getCurrentTab();
                BrowserApplication.isDownloadEnabled = false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHeader();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);
        // Posting through the decor view delays layoutRunnable until after initViews below has set
        // the views the runnable uses.
        activity.getWindow().getDecorView().post(new Runnable() {

            public void run() {
                handler.post(layoutRunnable);
            }
        });
        initViews(view);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
    }

    /**
     * Only flags the header; the reload itself happens when reloadItems is called.
     */
    public void refreshLabel() {
        listHeader.needsReload = true;
    }

    /**
     * Themes the header, then binds the controller's weather again if there is any. It does
     * nothing to the header before initViews has created it.
     */
    public void applyTheme() {
        TypedValue background = new TypedValue();
        TypedValue listBackground = new TypedValue();
        Resources.Theme currentTheme = activity.getTheme();
        getResources();
        currentTheme.resolveAttribute(R.attr.homeFragmentBackground, background, true);
        currentTheme.resolveAttribute(R.attr.homeListBackground, listBackground, true);

        if (listHeader != null) {
            listHeader.applyTheme();
            WeatherInfo weatherInfo = controller.getWeather();
            if (weatherInfo != null) {
                listHeader.bindWeather(weatherInfo);
            }
        }
    }

    public void requestRefresh() {
        needRefresh = true;
    }

    /**
     * Moves the header back into the scroll view and shows list mode scrolled to the top. Called
     * before initViews, the null fields throw, and that exception is caught and printed.
     */
    public void switchToList()  {
        try {
            isHeaderShown = false;
            bottomContainer.removeView(listHeader);
            clickScrollView.setVisibility(View.VISIBLE);
            attachHeader(clickScrollView, listHeader);

            clickScrollView.scrollTo(0, 0);

            headerScrollView.setVisibility(View.GONE);
            listHeader.setBtnBg(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void scrollToTop() {
        try {
            if (clickScrollView != null) {
                clickScrollView.scrollTo(0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of switchToList: the header leaves the scroll view and is attached to
     * bottomContainer. The header scroll view is shown at the top, and message 100 is queued when
     * news is on.
     */
    public void switchToHeader() {
        try {
            clickScrollView.removeView(listHeader);
            clickScrollView.setVisibility(View.GONE);
            isHeaderShown = true;
            if (isHeaderShown) {
                if (ConfigPrefs.getNewsOpen(activity)) {
                    handler.sendEmptyMessage(100);
                }
                headerScrollView.setVisibility(View.VISIBLE);
                headerScrollView.scrollTo(0, 0);
            }
            attachHeader(bottomContainer, listHeader);

            listHeader.setBtnBg(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Returns false in list mode, before the views exist, or when the check throws.
     */
    public boolean isHeaderScrolledTop() {
        try {
            if (isHeaderShown && headerScrollView != null) {
                return headerScrollView.isScrolledToTop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reloads at once, and safely does nothing before initViews.
     */
    public void updateHeader() {
        if (listHeader != null) {
            listHeader.reloadItems();
        }
    }

    /**
     * Needs initViews to have run, because listHeader is used without a null check.
     */
    public void setHeaderData(WeatherInfo info) {
        listHeader.bindWeather(info);
    }

    /**
     * Asks the header to reload through requestReload instead of reloading at once as updateHeader
     * does; it does nothing before initViews.
     */
    public void refreshHeader() {
        if (listHeader != null) {
            listHeader.requestReload();
        }
    }
}
