package no.prinerix.data.entity;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import no.prinerix.data.Projections;

import solutions.rii.bootstrap.database.ItemSaveable;

/**
 * A period in which a parking place can be rented, at a price. Times are seconds since the epoch.
 */
public class TimeSlot implements ItemSaveable {

    /**
     * Concrete list type for Gson to fill from a JSON array.
     */
    public static class TimeSlotList extends ArrayList<TimeSlot> { }

    /**
     * Null for a slot not yet created on the server, so no id is sent with it.
     */
    @Expose
    private Long id;

    @Expose
    @SerializedName("start_at")
    private long startAt;

    @Expose
    @SerializedName("end_at")
    private long endAt;

    @Expose
    private float price;

    public TimeSlot() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getStartAt() {
        return startAt;
    }

    public void setStartAt(long startAt) {
        this.startAt = startAt;
    }

    public long getEndAt() {
        return endAt;
    }

    public void setEndAt(long endAt) {
        this.endAt = endAt;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    /**
     * The server id goes to "_id", so local rows are addressed by it. parking_place_id is added by
     * the callers.
     */
    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        if (id != null) {
            values.put("_id", id);
        }
        values.put("price", price);
        values.put("start_at", startAt);
        values.put("end_at", endAt);
        return values;
    }

    /**
     * Reads a TimeSlotTableQuery.All row: 0 _id, 1 price, 2 start_at, 3 end_at.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        id = cursor.getLong(Projections.TimeSlotTableQuery.All.INDEX_ID);
        price = cursor.getFloat(Projections.TimeSlotTableQuery.All.INDEX_PRICE);
        startAt = cursor.getLong(Projections.TimeSlotTableQuery.All.INDEX_START_AT);
        endAt = cursor.getLong(Projections.TimeSlotTableQuery.All.INDEX_END_AT);
    }
}
