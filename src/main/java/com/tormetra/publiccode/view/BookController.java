/*
 * Shows a list dialog of chapter titles, decoded from URL encoding, and passes the entity the user
 * taps to a listener. The tapped row's index picks the entity, because the rows keep the list's
 * order.
 */
package com.tormetra.publiccode.view;

import android.app.Activity;
import android.app.AlertDialog;

import com.tormetra.publiccode.bean.chapter.ChapterEntity;

import java.net.URLDecoder;
import java.util.List;

/**
 * Picker for the pages of a long catalogue ("select" entries of the catalogue page).
 */
public class BookController {

    public interface ChapterSelectListener {
        void onChapterSelected(ChapterEntity entity);
    }

    public static void showChapterPicker(Activity activity, List<ChapterEntity> entities, ChapterSelectListener listener) {
        String[] titles = new String[entities.size()];
        for (int i = 0; i < titles.length; i++) {
            // Titles keep the list's order, so the index the dialog reports later maps straight
            // back to the matching entity.
            titles[i] = decode(entities.get(i).getTitle());
        }
        new AlertDialog.Builder(activity)
                .setTitle("选择目录页")
                .setItems(titles, (dialog, which) -> {
                    dialog.dismiss();
                    listener.onChapterSelected(entities.get(which));
                })
                .show();
    }

    /** Titles come URL-encoded from the page script. */
    private static String decode(String title) {
        // A null title shows as an empty row rather than failing.
        if (title == null) {
            return "";
        }
        try {
            return URLDecoder.decode(title, "utf-8");
        } catch (Exception e) {
            return title;
        }
    }
}
