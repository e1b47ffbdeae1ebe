/*
 * Draws a list of cards straight from the TabController's TabManager, reading the tab count and
 * each tab live, with no copy kept. The count label, the new-tab and back buttons and each card's
 * close and tap hand their actions to TabController and PhoneUiController. After a close, the list
 * and count are refreshed. When no tab is left, it calls showTabAt(-1, false, true), the same call
 * the back button makes.
 */
package com.tormetra.ebrowser.view;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tormetra.ebrowser.core.controller.PhoneUiController;
import com.tormetra.ebrowser.core.controller.Tab;
import com.tormetra.ebrowser.core.controller.TabController;
import com.tormetra.ebrowser.core.controller.TabManager;

/**
 * Tab overview (multi-window): one card per open tab with its title and address; a tap
 * switches to the tab, × closes it, "新建窗口" opens a new one and "返回" goes back to the
 * current tab.
 */
public class NavScreen extends FrameLayout {
    private final Activity activity;
    private final TabController controller;
    private final PhoneUiController ui;
    /**
     * The adapter has no data of its own; every call asks tabs() again.
     */
    private final TabAdapter adapter = new TabAdapter();
    /**
     * Shows the tab count plus " 个窗口"; it is set at construction and after each close.
     */
    private final TextView countText;

    public NavScreen(Activity activity, TabController controller, PhoneUiController ui) {
        super(activity);
        this.activity = activity;
        this.controller = controller;
        this.ui = ui;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        countText = new TextView(activity);
        countText.setTextColor(Color.WHITE);
        countText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        countText.setGravity(Gravity.CENTER);
        countText.setPadding(0, dp(14), 0, dp(14));
        root.addView(countText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        ListView listView = new ListView(activity);
        listView.setDivider(null);
        // With no divider drawable, the divider height only adds a 10 dp gap between cards.
        listView.setDividerHeight(dp(10));
        listView.setPadding(dp(16), 0, dp(16), 0);
        // The list keeps its side padding inside its bounds, with clipping turned off at the
        // padding.
        listView.setClipToPadding(false);
        listView.setAdapter(adapter);
        root.addView(listView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bottom = new LinearLayout(activity);
        // White with an alpha byte of E6 (about 90 % opaque).
        bottom.setBackgroundColor(Color.parseColor("#E6FFFFFF"));
        TextView newTab = bottomButton("新建窗口");
        newTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewTab();
            }
        });
        TextView back = bottomButton("返回");
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same call that closeTab makes when no tabs are left.
                NavScreen.this.ui.showTabAt(-1, false, true);
            }
        });
        bottom.addView(newTab, new LinearLayout.LayoutParams(0, dp(48), 1f));
        bottom.addView(back, new LinearLayout.LayoutParams(0, dp(48), 1f));
        root.addView(bottom, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Fills the label once; after that it changes only through closeTab.
        updateCount();
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private TextView bottomButton(String text) {
        TextView button = new TextView(activity);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        button.setTextColor(Color.parseColor("#333333"));
        return button;
    }

    private TabManager tabs() {
        return controller.getTabManager();
    }

    private void updateCount() {
        // The count is read from TabManager at call time.
        countText.setText(tabs().getTabCount() + " 个窗口");
    }

    // 到达上限时 createTab 返回 null，并由控制器提示用户
    private void openNewTab() {
        // A null result leaves the screen as it is.
        Tab tab = controller.createTab(false, true, false);
        if (tab != null) {
            ui.switchToTab(tab);
        }
    }

    private void closeTab(int position) {
        // The controller closes the tab first, so the redraw and count that follow see the list
        // without it.
        controller.closeTab(position);
        adapter.notifyDataSetChanged();
        updateCount();
        // Once the last tab is closed, the screen hands over to showTabAt(-1, false, true) instead
        // of staying empty.
        if (tabs().getTabCount() == 0) {
            ui.showTabAt(-1, false, true);
        }
    }

    private class TabAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The live count makes the list match TabManager whenever it redraws, even if
            // notifyDataSetChanged was not called.
            return tabs().getTabCount();
        }

        @Override
        public Object getItem(int position) {
            return tabs().getTab(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Tab tab = tabs().getTab(position);
            // The selected tab's card is light blue; all the others are white.
            boolean selected = position == tabs().getSelectedIndex();
            LinearLayout card = new LinearLayout(activity);
            card.setGravity(Gravity.CENTER_VERTICAL);
            card.setBackgroundColor(selected ? Color.parseColor("#E8F1FF") : Color.WHITE);
            card.setPadding(dp(14), dp(12), dp(6), dp(12));

            // A null tab gives null title and address, so the card shows "首页" over an empty line.
            String tabUrl = tab == null ? null : tab.getUrl();
            String tabTitle = tab == null ? null : tab.getTitle();
            // The title falls back to the address, then to "首页". An empty title with address a.com
            // shows a.com on both lines.
            card.addView(HistoryView.titleAndUrl(activity,
                    TextUtils.isEmpty(tabTitle) ? (TextUtils.isEmpty(tabUrl) ? "首页" : tabUrl) : tabTitle,
                    tabUrl == null ? "" : tabUrl), new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

            TextView close = new TextView(activity);
            close.setText("×");
            close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
            close.setTextColor(Color.parseColor("#999999"));
            close.setGravity(Gravity.CENTER);
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured when the card is built; the redraw after a close
                    // rebuilds the cards with the new positions.
                    closeTab(position);
                }
            });
            card.addView(close, new LinearLayout.LayoutParams(dp(40), dp(40)));

            card.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tab is looked up again at click time, by the position captured when the
                    // card was built.
                    ui.switchToTab(tabs().getTab(position));
                }
            });
            return card;
        }
    }
}
