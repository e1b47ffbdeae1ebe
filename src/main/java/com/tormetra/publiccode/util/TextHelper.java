/*
 * Null-tolerant text helpers: setters skip null views, getters return "" for a null field, and the
 * blank check treats the literal "null" and a placeholder as empty.
 */
package com.tormetra.publiccode.util;

import android.widget.EditText;
import android.widget.TextView;

public class TextHelper {
	public static boolean isEmpty(EditText et) {
		return (et == null) || TextHelper.isBlankOrPlaceholder(et.getText().toString());
	}

	public static void setViewTextColor(TextView textView, int color) {
		if (textView == null) {
			return;
		}
		
		textView.setTextColor(color);
	}
	
	public static void setViewText(TextView textView, String text) {
		if (textView == null) {
			return;
		}
		textView.setText(TextHelper.nullToEmpty(text));
	}
	
	public static String getTrimmedText(EditText value) {
		if (value == null) {
			return "";
		}
		return value.getText().toString().trim();
	}
	
	/**
	 * True for null, whitespace-only text, "null" in any case, or the placeholder "请选择". For
	 * example, " NULL " is false because equalsIgnoreCase compares the untrimmed text.
	 */
	public static boolean isBlankOrPlaceholder(String data) {
		if ((data == null) || (data.trim().length() == 0)
			|| data.equalsIgnoreCase("null") || data.equalsIgnoreCase("请选择")) {
			return true;
		} else {
			return false;
		}
	}

	public static String nullToEmpty(String data) {
		// Only the exact lowercase "null" maps to "", unlike isBlankOrPlaceholder, which ignores
		// case.
		return (data == null || "null".equals(data)) ? "" : data;
	}
}
