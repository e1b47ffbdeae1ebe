/*
 * Whitespace tests for reader text, covering the full-width and no-break spaces that appear in
 * book content.
 */
package com.tormetra.ebrowser.reader.util;

/**
 * String checks of the reader.
 */
public class TextCheck {

    /**
     * True for null, empty or whitespace-only text (full-width spaces count as whitespace).
     */
    public static boolean isBlank(String text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Character.isWhitespace does not count the no-break space, so it is tested
            // explicitly; an empty string never enters the loop and counts as blank.
            if (!Character.isWhitespace(c) && c != '\u3000' && c != '\u00A0') {
                return false;
            }
        }
        return true;
    }
}
