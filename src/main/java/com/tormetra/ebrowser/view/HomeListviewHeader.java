/*
 * Builds the home page header: a date and weather strip, a switch button and a grid of shortcut
 * sites whose taps become URLs handed to the HomeCallback. The constructor inflates the layout and
 * wires the views, then fills the grid from the BrowserCallback. That callback also supplies later
 * reloads and the home-screen actions the taps trigger. bindWeather fills the weather views and
 * loads the icon with Glide. When the strip is wider than the screen, it starts two Handler
 * runnables that scroll it right and then back. A preference read through ConfigPrefs decides the
 * switch button's image and what a tap on it does.
 */
package com.tormetra.ebrowser.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cy.browser.push.PushReporter;
import com.tormetra.ebrowser.BrowserActivity;
import com.tormetra.ebrowser.BrowserApplication;
import com.tormetra.ebrowser.ChoiceCityActivity;
import com.tormetra.ebrowser.EditActivity;
import com.tormetra.ebrowser.R;
import com.tormetra.ebrowser.adapter.GridViewAdapter;
import com.tormetra.ebrowser.config.SettingsStore;
import com.tormetra.ebrowser.core.controller.BrowserCallback;
import com.tormetra.ebrowser.entity.BookItem;
import com.tormetra.ebrowser.entity.WeatherInfo;
import com.tormetra.ebrowser.fragment.HomeFragment;
import com.tormetra.ebrowser.utils.AppConfig;
import com.tormetra.ebrowser.utils.ConfigPrefs;
import com.tormetra.ebrowser.utils.DisplayUtils;
import com.tormetra.ebrowser.utils.ToastUtil;
import com.tormetra.publiccode.util.AppPrefs;
import com.tormetra.publiccode.util.WebUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HomeListviewHeader extends RelativeLayout implements View.OnClickListener {

    LinearLayout calendarEntry;
    GridView navGrid;
    private ImageView weatherIcon;
    private ImageView toggleButton;
    private TextView cityText, temperatureText, aqiText, weatherText, dateText, tipText;
    /**
     * Backing list for the grid; it is final, so reloads clear and refill it in place before the
     * adapter is told the data changed.
     */
    private final List<BookItem> items = new ArrayList<>();
    private final Context context;
    private final LayoutInflater inflater;
    private final BrowserCallback controller;
    private GridViewAdapter adapter;
    /**
     * reloadItems only refills the list while this is true and resets it afterwards, so each
     * request causes at most one reload.
     */
    public boolean needsReload = false;
    private final HomeFragment.HomeCallback urlListener;
    /**
     * Base for weather icons; bindWeather adds a day or night folder, with a "nightmode/" prefix
     * when nightTheme is set.
     */
    String weatherBaseUrl = "http://static.example/hwz/images/weather/";
    String weatherImageUrl = "";
    /**
     * Hour of day, read only in initViews at construction; bindWeather compares it with 15 to
     * choose the day or night icon.
     */
    int currentHour;
    private RelativeLayout sectionLayout;
    private HorizontalScrollView scrollView;
    LinearLayout contentLayout;
    /**
     * Natural width of contentLayout, measured in startScrollIfOverflow and read by both scroll
     * runnables to find how far the strip can move.
     */
    int contentWidth = 0;
    /**
     * Created on the constructing thread, so the scroll runnables run on that thread's looper.
     */
    private final Handler handler = new Handler();
    // Scrolls the strip right until its end, then hands over to scrollLeftTask.
    private final Runnable scrollRightTask = new Runnable() {
        @Override
        public void run() {
            // Scroll range is content width minus visible width; when it is 0 or less the task
            // ends without reposting. At 3 px every 50 ms the strip moves about 60 px per second.
            int maxScroll = contentWidth - scrollView.getWidth();
            if (maxScroll > 0) {
                scrollView.scrollBy(3, 0);
                if (scrollView.getScrollX() >= maxScroll) {
                    handler.removeCallbacks(scrollRightTask);
                    // Posting the left task at once makes one pass go right to the end and back,
                    // then stop until the next start.
                    handler.post(scrollLeftTask);
                } else {
                    handler.postDelayed(this, 50);
                }
            }
        }
    };

    // Scrolls the strip back to the start and stops there.
    private final Runnable scrollLeftTask = new Runnable() {
        @Override
        public void run() {
            int maxScroll = contentWidth - scrollView.getWidth();
            if (maxScroll > 0) {
                scrollView.scrollBy(-3, 0);
                // Reaching 0 ends the cycle, because nothing here reposts scrollRightTask.
                if (scrollView.getScrollX() <= 0) {
                    handler.removeCallbacks(scrollLeftTask);
                } else {
                    handler.postDelayed(this, 50);
                }
            }
        }
    };

    public HomeListviewHeader(Context context, HomeFragment.HomeCallback urlListener, BrowserCallback controller) {
        super(context);
        this.context = context;
        this.urlListener = urlListener;
        inflater = LayoutInflater.from(context);
        // init runs before controller is assigned; this works because the layout setup reads only
        // the context and preferences.
        init();
        this.controller = controller;
        // The list is filled before initNavGrid builds the adapter, so the grid starts with the
        // controller's site list.
        items.clear();
        items.addAll(controller.getSiteList());
        initNavGrid();
    }

    /**
     * Flips the boolean stored through ConfigPrefs.setNewsOpen and reads it back to update the
     * button image.
     */
    private void toggleNightMode() {
        boolean newSetting = !ConfigPrefs.getNewsOpen(context);
        ConfigPrefs.setNewsOpen(context, newSetting);
        this.setBtnBg(ConfigPrefs.getNewsOpen(this.context));
    }

    private void initViews() {
        sectionLayout = findViewById(R.id.calendar_layout);
        scrollView = findViewById(R.id.today_section);
        calendarEntry = findViewById(R.id.calendar_entry);
        calendarEntry.setOnClickListener(this);
        contentLayout = findViewById(R.id.auto_content);
        cityText = findViewById(R.id.weather_address);
        temperatureText = findViewById(R.id.weather_temp);
        aqiText = findViewById(R.id.weather_aqi);
        weatherText = findViewById(R.id.weather_text);
        dateText = findViewById(R.id.weather_year_month);
        tipText = findViewById(R.id.weather_write);
        Calendar calendar = Calendar.getInstance();
        currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        dateText.setText("" + dayOfMonth);
        if (BrowserApplication.nightTheme) {
            dateText.setBackgroundResource(R.drawable.circle_gray_bg);
            dateText.setTextColor(Color.parseColor("#d1d1d1"));
        } else {
            dateText.setBackgroundResource(R.drawable.circle_write_bg);
            dateText.setTextColor(Color.parseColor("#5d5e5e"));
        }
        weatherIcon = findViewById(R.id.weather_pic);
        toggleButton = findViewById(R.id.btn_news);
        toggleButton.setOnClickListener(this);
        findViewById(R.id.change_city).setOnClickListener(this);
        findViewById(R.id.weather_layout).setOnClickListener(this);
        // Gives the button the image that matches the stored preference at startup.
        this.setBtnBg(ConfigPrefs.getNewsOpen(this.context));
    }

    private void init() {
        setPadding(0, 0, 0, 0);
        inflater.inflate(R.layout.today_layout, this);
        initViews();
    }

    private void initNavGrid() {
        navGrid = findViewById(R.id.hotsite_grid);
        adapter = new GridViewAdapter(context, items);
        navGrid.setAdapter(adapter);
        navGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last grid cell also calls refreshHomeLabels before its own URL is opened; the click
                // still falls through to openUrl.
                if (position == adapter.getCount() - 1) {
                    controller.refreshHomeLabels();
                }
                // The URL comes from the item's summary; the checks below may replace it before it
                // is opened.
                String url = items.get(position).getSummary();
                String title = items.get(position).getTitle();
                // Title checks come before URL checks, and only the first matching branch applies.
                if (title.contains("游戏")) {
                    // The game page URL comes from a stored preference, with a built-in default.
                    url = ConfigPrefs.getStringPref(context, "spgameurl", "http://wap.gamersky.com/news/");
                } else if (title.contains("小说")) {
                    url = AppConfig.getNovelUrl();
                } else if (url.contains("s=myfilm")) {
                    // When films are disabled, the item's own URL is kept.
                    if (AppConfig.isFilmEnabled()) {
                        url = SettingsStore.getInstance().getBdFilmUrl(context);
                    }
                } else if (url.equals("https://news.example/newshome?deviceid=")) {
                    // The news page is replaced by a fixed site if the device is not reviewed or
                    // if either AppPrefs or WebUtils flags it; otherwise the item's URL stays.
                    if (!ConfigPrefs.isReviewed(context) || AppPrefs.isWyBlack(context) || WebUtils.isRestrictedDevice(context)) {
                        url = "http://m.people.cn/";
                    }
                }
                openUrl(url);
            }
        });
        navGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press on the last cell unconsumed, and no edit
                // screen opens.
                if (position == adapter.getCount() - 1) {
                    return false;
                }
                controller.refreshHomeLabels();
                // Requires an Activity context; the result returns to it with request code 102,
                // and the zero transition turns off the animation.
                Intent intent = new Intent(context, EditActivity.class);
                ((Activity) context).startActivityForResult(intent, 102);
                ((Activity) context).overridePendingTransition(0, 0);
                return true;
            }
        });
    }

    private void startScrollIfOverflow() {
        // An AT_MOST spec of 2^30 - 1 lets the row report its full natural width instead of being
        // clipped to the screen.
        int widthSpec = View.MeasureSpec.makeMeasureSpec((1 << 30) - 1, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.EXACTLY);
        contentLayout.measure(widthSpec, heightSpec);
        contentWidth = contentLayout.getMeasuredWidth();
        // A fixed 62 dp is added to the row width. Scrolling starts only if the total exceeds the
        // screen width by more than 20 px; on a 1080 px screen the total must pass 1100.
        int containerWidth = DisplayUtils.dpToPx(62) + contentWidth;
        if (containerWidth > ToastUtil.getScreenWidth(context) + 20) {
            // A loop still running from an earlier bindWeather call is removed first.
            handler.removeCallbacks(scrollRightTask);
            handler.removeCallbacks(scrollLeftTask);
            handler.post(scrollRightTask);
        }
    }

    /**
     * Every URL opened from this header goes through here to urlListener.
     */
    private void openUrl(String url) {
        urlListener.onUrlChosen(url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.calendar_entry:
                // Opens the configured search URL with a fixed encoded query appended.
                openUrl(SettingsStore.getInstance().getSearchUrl(context) + "%E6%97%A5%E5%8E%86");
                break;
            case R.id.btn_news:
                DisplayUtils.logEvent("newsSwitch");
                // While the preference is on, the tap does nothing unless the controller reports
                // the header is at the top.
                if (ConfigPrefs.getNewsOpen(context) && !controller.isHomeHeaderAtTop()) {
                    return;
                }
                // After the toggle, the new preference value decides between updateHomeHeader and
                // switchHomeToList.
                toggleNightMode();
                // goForward runs after every toggle, before the branch on the new value.
                controller.goForward();
                if (ConfigPrefs.getNewsOpen(context)) {
                    controller.updateHomeHeader();
                } else {
                    controller.switchHomeToList();
                }
                break;
            case R.id.change_city:
                Intent changeCity = new Intent(context, ChoiceCityActivity.class);
                ((BrowserActivity) this.context).startActivityForResult(changeCity, 110);
                break;
            case R.id.weather_layout:
                // Searches for the city text currently shown, followed by a fixed suffix.
                openUrl(SettingsStore.getInstance().getSearchUrl(context) + cityText.getText().toString() + "天气");
                break;
            default:
                break;
        }
    }

    /**
     * Chooses one of two drawables from the flag, and does nothing if the button was not found in
     * the layout.
     */
    public void setBtnBg(boolean isNightMode) {
        if (toggleButton != null) {
            toggleButton.setImageResource(isNightMode ? R.drawable.search_bg_night : R.drawable.search_bg);
        }
    }

    public void reloadItems() {
        // Only reloads after requestReload; the list is refilled from reloadSiteList, not
        // getSiteList as in the constructor.
        if (needsReload) {
            items.clear();
            items.addAll(controller.reloadSiteList());
            adapter.notifyDataSetChanged();
            needsReload = false;
        }
    }

    /**
     * Forces an immediate refill from controller.reloadSiteList, whatever the flag was before.
     */
    public void requestReload() {
        needsReload = true;
        reloadItems();
    }

    /**
     * The grid reload runs first. Then the date badge and the grid selector switch to night or day
     * drawables from BrowserApplication.nightTheme.
     */
    public void applyTheme() {
        requestReload();
        if (BrowserApplication.nightTheme) {
            dateText.setBackgroundResource(R.drawable.circle_gray_bg);
            dateText.setTextColor(Color.parseColor("#d1d1d1"));
            navGrid.setSelector(R.drawable.grid_night_selector);
        } else {
            dateText.setBackgroundResource(R.drawable.circle_write_bg);
            dateText.setTextColor(Color.parseColor("#5d5e5e"));
            navGrid.setSelector(R.drawable.grid_selector);
        }
    }

    public void bindWeather(WeatherInfo info) {
        // The tip text is hidden once weather data is bound.
        tipText.setVisibility(GONE);
        cityText.setText(info.area);
        temperatureText.setText(info.weather);
        PushReporter.report(info.area, info.city);
        // The branches are checked from the top, so each pm value gets one label and colour. For
        // example, 180 lands in the over-150 branch with dark red, and exactly 50 falls through to
        // the last branch.
        if (info.pm > 300) {
            aqiText.setText("严重" + info.pm);
            aqiText.setTextColor(Color.parseColor("#910000"));
        } else if (info.pm > 200) {
            aqiText.setText("重污" + info.pm);
            aqiText.setTextColor(Color.parseColor("#910000"));
        } else if (info.pm > 150) {
            aqiText.setText("中污" + info.pm);
            aqiText.setTextColor(Color.parseColor("#910000"));
        } else if (info.pm > 100) {
            aqiText.setText("轻污" + info.pm);
            aqiText.setTextColor(Color.parseColor("#c9af00"));
        } else if (info.pm > 50) {
            aqiText.setText("良" + info.pm);
            aqiText.setTextColor(Color.parseColor("#1bbe00"));
        } else {
            aqiText.setText("优" + info.pm);
            aqiText.setTextColor(Color.parseColor("#1bbe00"));
        }
        if (info.currentTemp != null) {
            // Keeps the text after the full-width colon, dropping the last character.
            weatherText.setText(info.currentTemp.substring(info.currentTemp.indexOf("：") + 1, info.currentTemp.length() - 1));
        }
        // Only the file name after the last '/' is kept and appended to the themed folder;
        // "a/b/01.png" gives "01.png".
        if (currentHour < 15) {
            if (info.picDay != null) {
                if (BrowserApplication.nightTheme) {
                    weatherImageUrl = weatherBaseUrl + "nightmode/day/" + info.picDay.substring(info.picDay.lastIndexOf("/") + 1);
                } else {
                    weatherImageUrl = weatherBaseUrl + "day/" + info.picDay.substring(info.picDay.lastIndexOf("/") + 1);
                }
            }
        } else {
            // If the picture field is null, weatherImageUrl keeps its previous value, which is ""
            // before any picture was set.
            if (info.picNight != null) {
                if (BrowserApplication.nightTheme) {
                    weatherImageUrl = weatherBaseUrl + "nightmode/night/" + info.picNight.substring(info.picNight.lastIndexOf("/") + 1);
                } else {
                    weatherImageUrl = weatherBaseUrl + "night/" + info.picNight.substring(info.picNight.lastIndexOf("/") + 1);
                }
            }
        }
        Glide.with(context).load(weatherImageUrl).into(weatherIcon);
        // The strip is measured after the new texts are set, so its width includes them.
        startScrollIfOverflow();
    }
}
