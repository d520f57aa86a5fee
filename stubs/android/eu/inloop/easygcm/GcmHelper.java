/*
 * Stand-in for the easygcm push library (GCM can't be had here): registration makes a random id
 * on the device and keeps it in SharedPreferences, instead of asking Google's servers for one.
 */
package eu.inloop.easygcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class GcmHelper {
    private static final String PREFS_NAME = "easygcm";
    private static final String PREF_REGISTRATION_ID = "registration_id";

    /**
     * Registers once, then hands the id to the Application, which must implement GcmListener.
     */
    public static void init(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String registrationId = preferences.getString(PREF_REGISTRATION_ID, "");
        if (registrationId.isEmpty()) {
            registrationId = UUID.randomUUID().toString();
            preferences.edit().putString(PREF_REGISTRATION_ID, registrationId).apply();
        }
        ((GcmListener) context.getApplicationContext()).onRegistrationId(registrationId);
    }

    /**
     * @return the registration id, "" before the first init
     */
    public static String getRegistrationId(Context context) {
        return getPreferences(context).getString(PREF_REGISTRATION_ID, "");
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
