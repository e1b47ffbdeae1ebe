/*
 * Adds to the status-bar icon handling a status bar height lookup, the current status bar color
 * and a navigation bar color switch. setStatusBarColor is the entry point: it clears translucency,
 * dispatches the icon mode by ROM type through setStatusBarDarkIcons, then enables bar background
 * drawing and sets the color. The two vendor paths use reflection, and their failures are reported
 * only through boolean returns.
 */
package com.tormetra.publiccode.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.tormetra.publiccode.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Has the same status-bar logic as StatusBarLightMode, but ROM detection goes through
 * RomTypeHelper.
 */
public class StatusBarUtils {

    /**
     * Looks up the system dimen "status_bar_height" by name and returns it in pixels. It returns 0
     * when the resource is not found or the lookup throws.
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        try {

            int resourceId = context.getResources()
                    .getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = context.getResources()
                        .getDimensionPixelSize(resourceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    /**
     * Both modes keep LAYOUT_FULLSCREEN; only the dark mode sets LIGHT_STATUS_BAR, which gives
     * dark icons. The call replaces every other visibility flag.
     */
    private static void setDecorViewDarkIcons(Activity activity, boolean dark) {
        View decorView = activity.getWindow().getDecorView();
        if (dark) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * Toggles the dark-icon bit in the private meizuFlags field by reflection and writes the
     * params back to the window. It returns false on a null activity or when a field is missing.
     */
    private static boolean setMeizuDarkIcons(Activity activity, boolean darkmode) {
        try {
            if (activity != null) {
                WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                Field MEIZU_FLAG_DARK_STATUS_BAR_ICON = WindowManager.LayoutParams.class
                        .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field mMeizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                MEIZU_FLAG_DARK_STATUS_BAR_ICON.setAccessible(true);
                mMeizuFlags.setAccessible(true);
                int darkFlag = MEIZU_FLAG_DARK_STATUS_BAR_ICON.getInt(null);
                int meizuFlags = mMeizuFlags.getInt(lp);
                if (darkmode) {
                    meizuFlags |= darkFlag;
                } else {
                    meizuFlags &= ~darkFlag;
                }
                mMeizuFlags.setInt(lp, meizuFlags);
                activity.getWindow().setAttributes(lp);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Sets or clears the vendor extra flag through setExtraFlags(value, mask). If that reflection
     * fails it returns false and skips the standard-flag stage that follows.
     */
    public static boolean setMiuiDarkIcons(Activity activity, boolean darkmode) {
        Window window = activity.getWindow();
        boolean result = false;
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // A static field read, so the object passed to getInt is not used.
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (darkmode) {
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);//状态栏透明且黑色字体
                } else {
                    extraFlagField.invoke(window, 0, darkModeFlag);//清除黑色字体
                }
                result = true;
            } catch (Exception e) {
                return false;
            }

            //新版 MIUI 更改状态栏图标和文字颜色的方案
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // On API 23 and up, when RomTypeHelper reports dark mode support, the
                    // standard light-status-bar flag is also applied.
                    if (RomTypeHelper.isDarkModeSupported()) {
                        if(darkmode){
                            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                        } else {
                            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                        }
                        result = true;
                    }
                }
            } catch (Exception e) {

            }
        }
        return result;
    }

    public static int getStatusBarColor(Activity activity) {
        // Below API 23 this returns the black color resource, not the window's real color.
        int statusColor = activity.getResources().getColor(R.color.black);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            statusColor = activity.getWindow().getStatusBarColor();
        }
        return statusColor;
    }

    public static void setStatusBarColor(Activity activity, int statusColor, boolean dark) {
        // The color is applied only on API 23+. FLAG_TRANSLUCENT_STATUS must be cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //设置为深色
            setStatusBarDarkIcons(activity, dark);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusColor);
        }
    }

    public static void setStatusBarDarkIcons(Activity activity, boolean dark) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Unknown ROM types hit the default case and leave the icons unchanged.
            int type = RomTypeHelper.getRomType();
            // 1: MIUI, 2: Flyme, 3: 原生
            switch (type) {
                case RomTypeHelper.MIUI:
                    setMiuiDarkIcons(activity, dark);
                    break;
                case RomTypeHelper.FLYME:
                    setMeizuDarkIcons(activity, dark);
                    break;
                case RomTypeHelper.OTHER:
                    setDecorViewDarkIcons(activity, dark);
                    break;

                default:
                    break;
            }
        }
    }

    public static void setNavigationBarDark(Activity activity, boolean dark) {
        // On API 21+, sets a black navigation bar for dark and a white one otherwise. This changes
        // the bar color, not the button tint, and also clears the translucent status flag.
        // Exceptions are printed and ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Window window = activity.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if (dark) {
                    window.setNavigationBarColor(Color.BLACK);
                } else {
                    window.setNavigationBarColor(Color.WHITE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
