package com.tormetra.publiccode.interfaces;

import android.widget.EditText;

/**
 * Receiver of the find-in-page bar's input.
 */
public interface FindListener {
    /** The bar's search field is ready for input. */
    void onFindInput(EditText editText);

    /** The text to find changed; matches of it are highlighted in the page. */
    void onFindTextChanged(String query);

    /** A bar action: 1 previous match, 2 next match, 3 clear matches, 4 close the bar. */
    void onVolumeKey(int id);
}
