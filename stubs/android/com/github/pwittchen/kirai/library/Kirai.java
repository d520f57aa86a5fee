/*
 * Small replacement of the kirai text-formatting library (no registry serves it): fills the
 * {key} slots of an HTML template with the put pieces and renders it through Html.fromHtml.
 */
package com.github.pwittchen.kirai.library;

import android.text.Html;

import java.util.ArrayList;
import java.util.List;

public class Kirai {
    private final String mTemplate;
    private final List<Piece> mPieces = new ArrayList<>();

    private Kirai(String template) {
        mTemplate = template;
    }

    public static Kirai from(String template) {
        return new Kirai(template);
    }

    public Kirai put(Piece piece) {
        mPieces.add(piece);
        return this;
    }

    /**
     * Replaces each "{key}" with its piece's HTML; the template itself is taken as HTML.
     */
    public CharSequence format() {
        String html = mTemplate;
        for (Piece piece : mPieces) {
            html = html.replace("{" + piece.getKey() + "}", piece.toHtml());
        }
        return Html.fromHtml(html);
    }
}
