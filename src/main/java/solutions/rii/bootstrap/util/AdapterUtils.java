/*
 * Finds the row position of an item id in any Adapter.
 */
package solutions.rii.bootstrap.util;

import android.widget.Adapter;

public class AdapterUtils {
    public static int getPositionById (Adapter adapter, long id){
        // Ids of zero or less, and ids not found, give position 0. Scanning starts from the last
        // row, so with duplicate ids the highest position wins.
        if(id > 0) {
            for (int i = adapter.getCount() - 1; i >= 0; i--) {
                if (adapter.getItemId(i) == id) {
                    return i;
                }
            }
        }

        return 0;
    }
}
