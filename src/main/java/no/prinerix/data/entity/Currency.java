package no.prinerix.data.entity;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.Expose;

import no.prinerix.data.Projections;

import solutions.rii.bootstrap.database.ItemSaveable;

/**
 * A currency as listed by the server, identified by its code, e.g. "NOK". The local row gets its
 * own integer _id.
 */
public class Currency implements ItemSaveable {

    @Expose
    private String code;

    @Expose
    private String name;

    public Currency() {
    }

    public Currency(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("code", code);
        return values;
    }

    /**
     * Reads a CurrencyTableQuery.All row: 1 name, 2 code. The local _id at 0 is not kept.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        name = cursor.getString(Projections.CurrencyTableQuery.All.INDEX_NAME);
        code = cursor.getString(Projections.CurrencyTableQuery.All.INDEX_CODE);
    }
}
