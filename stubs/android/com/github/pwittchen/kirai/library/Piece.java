/*
 * Small replacement of the kirai text-formatting library (no registry serves it): one value for a
 * {key} slot of a Kirai template, with the styles it is shown in.
 */
package com.github.pwittchen.kirai.library;

import android.text.TextUtils;

public class Piece {
    private final String mKey;
    private final String mValue;
    private boolean mBig;
    private String mColor;

    private Piece(String key, String value) {
        mKey = key;
        mValue = value;
    }

    public static Piece put(String key, String value) {
        return new Piece(key, value);
    }

    public Piece big() {
        mBig = true;
        return this;
    }

    /**
     * @param hexColor e.g. "#3366CC"
     */
    public Piece color(String hexColor) {
        mColor = hexColor;
        return this;
    }

    String getKey() {
        return mKey;
    }

    /**
     * The value, HTML-escaped, wrapped in the tags of its styles.
     */
    String toHtml() {
        String html = mValue == null ? "" : TextUtils.htmlEncode(mValue);
        if (mBig) {
            html = "<big>" + html + "</big>";
        }
        if (mColor != null) {
            html = "<font color=\"" + mColor + "\">" + html + "</font>";
        }
        return html;
    }
}
