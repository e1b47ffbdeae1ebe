/*
 * Sets the status bar color and whether its icons are dark, choosing a path from the ROM type that
 * RomTypeHelper reports. setStatusBarColorAndDark is the entry point: it clears the translucent
 * flag, sets the icon mode through setStatusBarDarkIcons, then enables system bar background
 * drawing and applies the color. Two ROM types are handled through reflection on vendor window
 * flags, and the rest use the standard light-status-bar flag. Reflection failures are swallowed
 * and show up only as a false return.
 */
package com.tormetra.publiccode.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarLightMode {
    public static void setStatusBarColorAndDark(Activity activity, int statusColor, boolean dark) {
        // Below API 23 nothing is changed, including the icon mode.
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
            // An unrecognized ROM type falls to the default case and changes nothing.
            int type = RomTypeHelper.getRomType();
            // 1: MIUI, 2: Flyme, 3: 原生
            switch (type) {
                case RomTypeHelper.MIUI:
                    setMiuiStatusBarDark(activity, dark);
                    break;
                case RomTypeHelper.FLYME:
                    setMeizuStatusBarDark(activity, dark);
                    break;
                case RomTypeHelper.OTHER:
                    setSystemUiDarkIcons(activity, dark);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * First reads the vendor dark-mode flag by reflection and calls setExtraFlags(value, mask):
     * passing the flag as both sets it, while passing 0 with the flag as mask clears it. If any
     * reflection step fails, it returns false at once and skips the second stage.
     */
    public static boolean setMiuiStatusBarDark(Activity activity, boolean darkmode) {
        Window window = activity.getWindow();
        boolean result = false;
        if (window != null) {
            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // The field is static, so the object passed to getInt is ignored.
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
                    // The standard flags are also applied only on API 23+ and when RomTypeHelper
                    // reports dark mode support.
                    if (RomTypeHelper.isDarkModeSupported()) {
                        if(darkmode){
                            // setSystemUiVisibility replaces the whole visibility mask, so any
                            // other system UI flags set earlier are cleared.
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

    /**
     * Both branches keep LAYOUT_FULLSCREEN so content still draws under the status bar; the light
     * branch swaps LIGHT_STATUS_BAR for LAYOUT_STABLE.
     */
    private static void setSystemUiDarkIcons(Activity activity, boolean dark) {
        View decorView = activity.getWindow().getDecorView();
        if (dark) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    /**
     * Reads a private flag constant and the private meizuFlags int of WindowManager.LayoutParams
     * by reflection, then ORs the dark-icon bit in or masks it out. A null activity or missing
     * fields give false.
     */
    private static boolean setMeizuStatusBarDark(Activity activity, boolean darkmode) {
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
                // The modified params must be set on the window again; changing the field alone
                // does not affect the shown window.
                mMeizuFlags.setInt(lp, meizuFlags);
                activity.getWindow().setAttributes(lp);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
}
