/*
 * Contract for objects kept as database rows: toValues gives the columns to write, and
 * loadFromCursor fills the object from a row that was read.
 */
package solutions.rii.bootstrap.database;

import android.content.ContentValues;
import android.database.Cursor;

public interface ItemSaveable {
    public ContentValues toValues();
    public void loadFromCursor(Cursor c);
}
