/*
 * Builds the rows of a simple one-line-per-row settings list from the static SETTINGS array. The
 * constructor first fills in each entry's display name and then hands that same array to
 * ArrayAdapter, which shows each row as its Setting's toString, that is, its name. Most names come
 * from string resources, and the entry marked GET_FROM_USER takes the user's own text. Because the
 * array is static, every adapter shares the same Setting objects, and each construction overwrites
 * their names.
 */
package no.prinerix.ui.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

import no.prinerix.R;
import no.prinerix.data.entity.user.User;

public class SettingsListAdapter extends ArrayAdapter<SettingsListAdapter.Setting> {
    /**
     * Marker used in place of a string resource id, telling prepareSettingsArray to take that
     * entry's name from the user rather than loading a resource.
     */
    private static final int GET_FROM_USER = -1;

    /**
     * Array order is the row order on screen.
     */
    private static final Setting[] SETTINGS = new Setting[]{
            new Setting(Setting.Ids.SETTING_USER, GET_FROM_USER),
            new Setting(Setting.Ids.SETTING_PARKING_PLACES, R.string.setting_parking_places),
            new Setting(Setting.Ids.SETTING_BOOKINGS, R.string.setting_bookings),
            new Setting(Setting.Ids.SETTING_RENTERS, R.string.setting_renters),
            new Setting(Setting.Ids.SETTING_SOCIAL, R.string.setting_social),
            new Setting(Setting.Ids.SETTING_ABOUT, R.string.setting_about),
            new Setting(Setting.Ids.SETTING_PUSH, R.string.setting_push),
            new Setting(Setting.Ids.SETTING_LOGOUT, R.string.setting_logout)
    };

    public SettingsListAdapter(Context context, User user) {
        super(context, android.R.layout.simple_list_item_1, prepareSettingsArray(context, SETTINGS, user));
    }

    private static Setting[] prepareSettingsArray(Context context, Setting[] settings, User user) {
        for (Setting setting : settings) {
            // Only the marked entry skips getString and reads the user, so user must be non-null
            // whenever such an entry is present.
            boolean fromUser = setting.resId == GET_FROM_USER;

            String s = fromUser ? null : context.getString(setting.resId);
            if (fromUser) {
                s = user.toString();
            }

            setting.name = s;
        }

        return settings;
    }

    /**
     * id identifies the row for callers, name is the text shown, and resId is used only while the
     * names are being filled in.
     */
    public static class Setting {
        public int id;
        public String name;

        private int resId;

        Setting(int id, int resId) {
            this.id = id;
            this.resId = resId;
        }

        /**
         * ArrayAdapter draws each row from this value, so it stays null until prepareSettingsArray
         * has run.
         */
        @Override
        public String toString() {
            return name;
        }

        /**
         * The values equal each entry's position in SETTINGS, 0 to 7.
         */
        public interface Ids {
            int SETTING_USER = 0;
            int SETTING_PARKING_PLACES = 1;
            int SETTING_BOOKINGS = 2;
            int SETTING_RENTERS = 3;
            int SETTING_SOCIAL = 4;
            int SETTING_ABOUT = 5;
            int SETTING_PUSH = 6;
            int SETTING_LOGOUT = 7;
        }
    }
}
