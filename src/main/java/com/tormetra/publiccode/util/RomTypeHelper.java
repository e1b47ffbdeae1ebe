/*
 * Reads system properties by reflection on the SystemProperties class, and uses them together with
 * Build.DISPLAY to classify the ROM and to check the MIUI major version. Any reflection failure
 * yields null, and both checks treat null like an absent property.
 */
package com.tormetra.publiccode.util;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Tells which ROM family the device runs, for the status-bar icon shade.
 */
public class RomTypeHelper {
    public static final int MIUI = 1;
    public static final int FLYME = 2;
    public static final int OTHER = 3;

    /** 1: MIUI, 2: Flyme, 3: stock or any other ROM. */
    public static int getRomType() {
        // MIUI is checked first, so a device that matches both the MIUI and the Flyme tests
        // reports MIUI.
        if (!TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"))) {
            return MIUI;
        }
        String display = Build.DISPLAY;
        // Flyme is recognised either by "flyme" anywhere in the build display string, compared in
        // lower case, or by a non-empty published property.
        if ((display != null && display.toLowerCase().contains("flyme"))
                || !TextUtils.isEmpty(getSystemProperty("ro.flyme.published"))) {
            return FLYME;
        }
        return OTHER;
    }

    /**
     * True when the ROM honours the standard light-status-bar flag: MIUI from V9 on (older MIUI
     * only reacts to its own window flag).
     */
    public static boolean isDarkModeSupported() {
        String version = getSystemProperty("ro.miui.ui.version.name");
        if (TextUtils.isEmpty(version)) {
            return false;
        }
        try {
            // All non-digit characters are stripped before parsing, so "V12" becomes 12 and passes
            // while "V8" becomes 8 and fails; a value with no digits throws and returns false.
            return Integer.parseInt(version.replaceAll("[^0-9]", "")) >= 9;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String getSystemProperty(String key) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception e) {
            return null;
        }
    }
}
