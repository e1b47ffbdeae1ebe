/*
 * Keeps one shared copy of the reader settings, loaded from the "read_settings" preferences when
 * first used and held in fields. Each setter updates its field and writes that one key straight
 * away. apply() writes every key again and is also the only call after construction that picks up
 * a changed night theme. The colour getters therefore read the night flag cached at construction
 * or at the last apply(), not the live theme.
 */
package com.tormetra.ebrowser.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.FragmentActivity;

import com.tormetra.ebrowser.BrowserApplication;

/**
 * Reader (novel mode) preferences: font size (sp), line and character spacing, page-turn mode,
 * background colour (1-4, each with a day and a night shade) and read-aloud speed (10 = normal).
 * Setters store at once; apply() takes the day/night mode into the colours.
 */
public class ReadSettings {
    /**
     * A preferences file of its own, kept apart from the app's "config" file.
     */
    private static final String PREFS = "read_settings";
    /**
     * Index i holds the shade for colorIndex i+1; the night array at the same index is the dark
     * counterpart.
     */
    private static final String[] DAY_BACKGROUNDS = {"#FBF6EC", "#E9F3E3", "#E6EEF6", "#F6E9E9"};
    private static final String[] NIGHT_BACKGROUNDS = {"#0F1217", "#101A12", "#0E1520", "#1C1214"};

    private static ReadSettings instance;

    private final SharedPreferences prefs;
    private int fontSize;
    private float paraSpacing;
    private float charSpacing;
    private int pageMode;
    private int colorIndex;
    private int readSpeed;
    private boolean night;

    /**
     * The defaults apply when a key has never been stored: font 20, line spacing 1.2, character
     * spacing 2, page mode 0, colour 1 and speed 10.
     */
    private ReadSettings(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        fontSize = prefs.getInt("fontSize", 20);
        paraSpacing = prefs.getFloat("paraSpacing", 1.2f);
        charSpacing = prefs.getFloat("charSpacing", 2f);
        pageMode = prefs.getInt("pageMode", 0);
        colorIndex = prefs.getInt("colorIndex", 1);
        readSpeed = prefs.getInt("readSpeed", 10);
        night = BrowserApplication.nightTheme;
    }

    /**
     * Created on the first call from BrowserApplication.appContext, so that context must already
     * be set; synchronized so two threads cannot build two instances.
     */
    public static synchronized ReadSettings getInstance() {
        if (instance == null) {
            instance = new ReadSettings(BrowserApplication.appContext);
        }
        return instance;
    }

    /**
     * Takes the current day/night mode and stores every value.
     */
    public void apply() {
        // Re-reading the theme here is how a day/night switch reaches getBackgroundColor and
        // getTextColor; without a call to apply() they keep the old shades.
        night = BrowserApplication.nightTheme;
        prefs.edit()
                .putInt("fontSize", fontSize)
                .putFloat("paraSpacing", paraSpacing)
                .putFloat("charSpacing", charSpacing)
                .putInt("pageMode", pageMode)
                .putInt("colorIndex", colorIndex)
                .putInt("readSpeed", readSpeed)
                .apply();
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
        prefs.edit().putInt("fontSize", fontSize).apply();
    }

    /**
     * Line spacing, as a share of the font size added between lines.
     */
    public float getParaSpacing() {
        return paraSpacing;
    }

    public void setParaSpacing(float paraSpacing) {
        this.paraSpacing = paraSpacing;
        prefs.edit().putFloat("paraSpacing", paraSpacing).apply();
    }

    /**
     * Extra space between characters, in dp.
     */
    public float getCharSpacing() {
        return charSpacing;
    }

    public void setCharSpacing(float charSpacing) {
        this.charSpacing = charSpacing;
        prefs.edit().putFloat("charSpacing", charSpacing).apply();
    }

    public int getPageMode() {
        return pageMode;
    }

    public void setPageMode(int pageMode) {
        this.pageMode = pageMode;
        prefs.edit().putInt("pageMode", pageMode).apply();
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
        prefs.edit().putInt("colorIndex", colorIndex).apply();
    }

    public int getReadSpeed() {
        return readSpeed;
    }

    public void setReadSpeed(int readSpeed) {
        this.readSpeed = readSpeed;
        prefs.edit().putInt("readSpeed", readSpeed).apply();
    }

    public int getBackgroundColor() {
        // colorIndex is clamped to 1..4 before it becomes an array index, so stored values out of
        // range never throw: 0 picks index 0, 7 picks index 3, and the default 1 picks "#FBF6EC"
        // by day.
        int index = Math.max(1, Math.min(4, colorIndex)) - 1;
        return Color.parseColor(night ? NIGHT_BACKGROUNDS[index] : DAY_BACKGROUNDS[index]);
    }

    public int getTextColor() {
        // The text colour depends only on the night flag, never on colorIndex.
        return Color.parseColor(night ? "#6B7077" : "#333333");
    }

    /**
     * Builds a new ColorDrawable on every call from the current background colour; the activity
     * argument does not affect the result.
     */
    public Drawable getBackgroundDrawable(FragmentActivity activity) {
        return new ColorDrawable(getBackgroundColor());
    }

    /**
     * The status bar takes the same colour as the page, so it follows both colorIndex and the
     * cached night flag.
     */
    public int getStatusBarColor() {
        return getBackgroundColor();
    }
}
