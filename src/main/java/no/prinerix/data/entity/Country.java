package no.prinerix.data.entity;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.Expose;

import no.prinerix.data.Projections;

import solutions.rii.bootstrap.database.ItemSaveable;

/**
 * A country as listed by the server. The server id is the ISO id string; the local row gets its own
 * integer _id, so the ISO id is stored in the iso_id column.
 */
public class Country implements ItemSaveable {

    @Expose
    private String id;

    @Expose
    private String name;

    public Country() {
    }

    public Country(String id) {
        this.id = id;
    }

    /**
     * The ISO id, e.g. "NO".
     */
    public String getId() {
        return id;
    }

    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("iso_id", id);
        return values;
    }

    /**
     * Reads a CountryTableQuery.All row: 1 name, 2 iso_id. The local _id at 0 is not kept.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        name = cursor.getString(Projections.CountryTableQuery.All.INDEX_NAME);
        id = cursor.getString(Projections.CountryTableQuery.All.INDEX_ISO_ID);
    }
}
