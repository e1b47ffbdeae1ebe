/*
 * Keeps a controller's ordered list of tabs, limits how many can be added, and records by index
 * which tab is in the foreground. Every creation method checks the limit and appends to the end of
 * the list. Selection goes through switchTo, which sends the old tab to the background and the new
 * one to the foreground, each with its home fragment from the activity's fragment manager.
 * removeTab keeps the selected index on the same tab after the list shifts, or clears it when the
 * selected tab itself goes. The index is the only record of selection, so every change to the list
 * has to recompute it.
 */
package com.tormetra.ebrowser.core.controller;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.tormetra.ebrowser.fragment.HomeFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the tab list and which tab is selected; selectedIndex is -1 whenever no tab is in the
 * foreground.
 */
public class TabManager {

    private final Controller controller;
    /**
     * New tabs always go at the end; this class never inserts into the middle.
     */
    private ArrayList<Tab> tabs;
    private FragmentManager fragmentManager;
    /**
     * An index rather than a tab reference, so every removal has to update it; getSelectedTab
     * reads through it.
     */
    private int selectedIndex = -1;
    private int maxTabCount;

    public TabManager(Controller controller) {
        this.controller = controller;
        // The capacity comes from the controller once, at construction; later changes to that
        // count are not seen here, so canAddTab keeps the first limit.
        this.maxTabCount = controller.getMaxTabCount();
        // The limit is also the initial capacity, so a negative limit makes this ArrayList
        // constructor throw IllegalArgumentException.
        this.tabs = new ArrayList<>(this.maxTabCount);
        // The controller's activity must be a FragmentActivity or this cast throws at
        // construction.
        this.fragmentManager = ((FragmentActivity) controller.getActivity()).getSupportFragmentManager();
    }

    /**
     * Puts the current tab in the background and the given tab in the foreground; forceRefresh
     * repeats this even when the tab is already selected.
     */
    private boolean switchTo(Tab tab, boolean forceRefresh) {
        // With nothing selected, getTab(-1) gives null, so a null tab equals it; switchTo(null,
        // false) then returns true here, before the null check below.
        Tab currentSelectedTab = getTab(selectedIndex);
        if (currentSelectedTab == tab && !forceRefresh) {
            return true;
        }
        if (currentSelectedTab != null) {
            // Each tab's home fragment is found by the tag "home" plus the tab's hashCode, so a
            // tab's hashCode must stay the same while its fragment exists.
            currentSelectedTab.putInBackground((HomeFragment) fragmentManager.findFragmentByTag("home" + currentSelectedTab.hashCode()));
            selectedIndex = -1;
        }
        // A null tab leaves nothing selected and returns false, after the old tab has already gone
        // to the background.
        if (tab == null) {
            return false;
        }
        // If the tab is not in the list, indexOf gives -1, yet the tab is still put in the
        // foreground.
        selectedIndex = tabs.indexOf(tab);
        tab.putInForeground((HomeFragment) fragmentManager.findFragmentByTag("home" + tab.hashCode()));
        return true;
    }

    /**
     * Always passes false, so selecting the tab already in the foreground does nothing and returns
     * true.
     */
    public boolean selectTab(Tab newTab) {
        return switchTo(newTab, false);
    }

    /**
     * Returns null once the tab limit is reached; callers must check for it.
     */
    Tab createBlankTab() {
        if (!canAddTab()) {
            return null;
        }
        // Same as createTabWithUrl with a null url; both pass true as the third argument, which
        // createTab leaves to its caller.
        Tab tab = new Tab(this.controller, null, true);
        this.tabs.add(tab);
        return tab;
    }

    Tab createTabWithUrl(String url) {
        if (!canAddTab()) {
            return null;
        }
        Tab tab = new Tab(this.controller, url, true);
        this.tabs.add(tab);
        return tab;
    }

    /**
     * The flag is ignored; this is the same as createBlankTab.
     */
    Tab addBlankTab(boolean incognito) {
        return createBlankTab();
    }

    /**
     * With a limit of 0 or less, no tab can ever be added.
     */
    public boolean canAddTab() {
        // Example: with a limit of 10, a list of 9 tabs gives true and a list of 10 gives false,
        // so the eleventh creation returns null.
        return maxTabCount > tabs.size();
    }

    public Tab createTab(String url, boolean hasHome) {
        if (!canAddTab()) {
            return null;
        }
        Tab tab = new Tab(this.controller, url, hasHome);
        this.tabs.add(tab);
        return tab;
    }

    /**
     * An index out of range returns false and leaves the current selection as it is.
     */
    public boolean selectTabAt(int newIndex) {
        Tab newTab = getTab(newIndex);
        if (newTab == null) {
            return false;
        }
        // The result of selectTab is not needed here, because newTab is non-null and switchTo then
        // returns true.
        selectTab(newTab);
        return true;
    }

    public boolean removeTab(Tab target) {
        if (target == null) {
            return false;
        }
        Tab selectedTab = getSelectedTab();
        // The index is read before the removal, while it still names the target's place; a tab not
        // in the list gives -1.
        controller.removeNovelInfo(tabs.indexOf(target)); // the reader drops the tab's place
        // The index of the selected tab is taken after the removal, because removing an earlier
        // tab shifts the later ones down by one.
        tabs.remove(target);
        if (selectedTab == target) {
            target.putInBackground((HomeFragment) fragmentManager.findFragmentByTag("home" + target.hashCode()));
            selectedIndex = -1;
        } else {
            // If nothing was selected, indexOfTab(null) keeps selectedIndex at -1.
            selectedIndex = indexOfTab(selectedTab);
        }
        // The fragment is looked up again here; in the selected case it was looked up once already
        // to put the tab in the background.
        target.destroy(fragmentManager.findFragmentByTag("home" + target.hashCode()));
        return true;
    }

    public int getTabCount() {
        return tabs.size();
    }

    public int indexOfTab(Tab tab) {
        if (tab == null) {
            return -1;
        }
        return tabs.indexOf(tab);
    }

    /**
     * The bounds check lets callers pass -1 or a stale index and get null instead of an
     * IndexOutOfBoundsException.
     */
    public Tab getTab(int index) {
        if (index >= 0 && index < tabs.size()) {
            return tabs.get(index);
        }
        return null;
    }

    /**
     * Returns the live list, so changes made by the caller bypass the limit and the selected
     * index.
     */
    public List<Tab> getTabs() {
        return tabs;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Null while selectedIndex is -1, including right after the selected tab was removed.
     */
    public Tab getSelectedTab() {
        return getTab(selectedIndex);
    }
}
