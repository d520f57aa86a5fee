/*
 * Keeps the signed-in user in process-wide static fields and mirrors that user to the content
 * provider. saveUser resolves local country and currency ids, inserts the user and its
 * authentications, and copies push settings into preferences; loadUserFromDb restores the cached
 * user from the user and authentication tables. isAuthorized and getUserId read only the cached
 * field, so after a restart loadUserFromDb must run first. logout chains two asynchronous deletes,
 * then clears the cache, the remember-me flag, the Facebook session and the registration id before
 * calling its listener. Location and registration id live only in memory.
 */
package no.prinerix.data;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

import no.prinerix.PreferencesManager;
import no.prinerix.data.entity.Country;
import no.prinerix.data.entity.Currency;
import no.prinerix.data.entity.user.Authentication;
import no.prinerix.data.entity.user.Setting;
import no.prinerix.data.entity.user.User;

import org.apache.commons.lang3.StringUtils;

public class LoginManager {

    /**
     * Written by saveUser, including on the saveUserAsync background thread, and by
     * loadUserFromDb; logout's callback clears it.
     */
    private static User mUser;
    private static String mRegId;
    private static Location mUserLocation;

    public static void saveUser(final Context c, User user) {
        PreferencesManager preferencesManager = new PreferencesManager(c);
        final ContentResolver cr = c.getContentResolver();
        final Country country = user.getCountry();
        // -1 marks an id not yet resolved. For example, if the country's ISO id matches a
        // countries row with _id 7, the user gets 7; with no match it stays -1.
        if (user.getInternalCountryId() == -1 && country != null && country.getId() != null) {
            long id = loadIdByValue(cr, Projections.CountryTableQuery.CONTENT_URI, DataStore.CountryTable.ISO_ID, country.getId());
            user.setInternalCountryId(id);
        }
        final Currency currency = user.getCurrency();
        if (user.getInternalCurrencyId() == -1 && currency != null && currency.getCode() != null) {
            long id = loadIdByValue(cr, Projections.CurrencyTableQuery.CONTENT_URI, DataStore.CurrencyTable.CODE, currency.getCode());
            user.setInternalCurrencyId(id);
        }
        ContentValues values = user.toValues();
        Uri uri = cr.insert(Projections.UserTableQuery.CONTENT_URI, values);
        List<Authentication> authentications = user.getAuthentications();
        if (authentications != null) {
            ContentValues[] authenticationValues = new ContentValues[authentications.size()];
            // The new user row's id, parsed from the returned URI, links each authentication row
            // to that user through user_id.
            long id = ContentUris.parseId(uri);
            for (int i = 0, l = authentications.size(); i < l; i++) {
                authenticationValues[i] = authentications.get(i).toValues();
                authenticationValues[i].put(DataStore.AuthenticationTable.USER_ID, id);
            }
            cr.bulkInsert(Projections.AuthenticationTableQuery.CONTENT_URI, authenticationValues);
        }
        Setting setting = user.getSetting();
        if (setting != null) {
            // Each setting goes to its own preference key and is applied separately; when there is
            // no setting, the stored preferences keep their old values.
            preferencesManager.pushNewOrderParkingPlace().put(setting.isParkingPlacePurchasePush()).apply();
            preferencesManager.pushRenterEnds30min().put(setting.isProlongRentRenterNotificationPush()).apply();
            preferencesManager.pushOwnerEnds45min().put(setting.isProlongRentOwnerNotificationPush()).apply();
        }
        // The cache is set only after all writes, so getUser returns the new user once this method
        // returns.
        mUser = user;
    }

    private static long loadIdByValue(final ContentResolver cr, final Uri contentUri, final String field, final String value) {
        long res = -1;
        // Selects CountryTable.ID for any URI, which works for currency too because both tables
        // name their key _id. Only the first match is read, and -1 is returned when there is none.
        Cursor c = cr.query(contentUri, new String[]{DataStore.CountryTable.ID},
                field + " = ?",
                new String[]{value}, null);
        if (c.moveToFirst()) {
            res = c.getLong(0);
        }
        c.close();
        return res;
    }

    private static User loadUserFromDbInternal(final ContentResolver cr) {
        User user = null;
        // Only a row with a non-null auth_token counts. The first such row is taken and also
        // cached in mUser; when there is none, mUser is left as it was.
        Cursor cursor = cr.query(Projections.UserTableQuery.CONTENT_URI, Projections.UserTableQuery.All.PROJECTION,
                DataStore.UserTable.AUTH_TOKEN + " NOT NULL", null, null);
        if (cursor.moveToFirst()) {
            user = new User();
            user.loadFromCursor(cursor);
            mUser = user;
        }
        cursor.close();
        return user;
    }

    private static void loadAuthenticationFromDbInternal(ContentResolver cr, User user) {
        String where = null;
        String[] whereArgs = null;
        // With no user id, the query has no filter and every authentication row is attached to the
        // user.
        if (user.getId() != null) {
            where = DataStore.AuthenticationTable.USER_ID + " = ?";
            whereArgs = new String[]{user.getId().toString()};
        }
        Cursor cursor = cr.query(Projections.AuthenticationTableQuery.CONTENT_URI,
                Projections.AuthenticationTableQuery.All.PROJECTION, where, whereArgs, null);
        if (cursor.moveToFirst()) {
            ArrayList<Authentication> authentications = new ArrayList<>(cursor.getCount());
            do {
                Authentication authentication = new Authentication();
                authentication.loadFromCursor(cursor);
                authentications.add(authentication);
            } while (cursor.moveToNext());
            // When no rows match, the user's existing authentication list is left unchanged.
            user.setAuthentications(authentications);
        }
        cursor.close();
    }

    public static void saveUserAsync(final Context c, final User user) {
        new AsyncTask<Object, Void, Void>() {
            @Override
            protected Void doInBackground(Object... params) {
                // Context and user arrive as execute parameters in that order, so these casts
                // depend on the argument order of the execute call.
                Context context = (Context) params[0];
                if (context != null) {
                    User user = (User) params[1];
                    saveUser(context, user);
                }
                return null;
            }
        }.execute(c, user);
    }

    public static User getUser() {
        return mUser;
    }

    public static long getUserId() {
        return getUser() != null ? getUser().getId() : -1;
    }

    public static boolean isAuthorized() {
        return mUser != null && StringUtils.isNotEmpty(mUser.getAuthToken());
    }

    /**
     * Loads on the calling thread, so the saved user is cached in mUser when this returns.
     */
    public static User loadUserFromDb(final ContentResolver cr) {
        // A null resolver skips the database, and the method returns whatever user is already
        // cached.
        if (cr != null) {
            User user = loadUserFromDbInternal(cr);
            if (user != null) {
                loadAuthenticationFromDbInternal(cr, user);
            }
        }
        return getUser();
    }

    public static boolean logout(final Context context, final LoginListener loginListener) {
        // The return value only reports whether logout started; when the user is not authorized,
        // nothing is deleted and the listener is never called.
        boolean result = isAuthorized();
        if (result) {
            // User rows are deleted first, and the selection _id NOT NULL matches every row; the
            // authentication delete starts in this completion callback. Callbacks run on the
            // thread that created each handler, which needs a Looper.
            new AsyncQueryHandler(context.getContentResolver()) {
                @Override
                protected void onDeleteComplete(int token, Object cookie, int result) {
                    super.onDeleteComplete(token, cookie, result);
                    new AsyncQueryHandler(context.getContentResolver()) {
                        @Override
                        protected void onDeleteComplete(int token, Object cookie, int result) {
                            super.onDeleteComplete(token, cookie, result);
                            // mUser is cleared only here, after the second delete, whose arguments
                            // read mUser.getId().
                            mUser = null;
                            new PreferencesManager(context).rememberMe().remove().apply();
                            Session session = Session.getActiveSession();
                            if (session != null && session.isOpened()) {
                                session.closeAndClearTokenInformation();
                            }
                            loginListener.onLogout();
                            clearGCMRegId();
                        }
                    }.startDelete(0, null, Projections.AuthenticationTableQuery.CONTENT_URI,
                            DataStore.AuthenticationTable.USER_ID + " = ?",
                            new String[]{String.valueOf(mUser.getId())});
                }
            }.startDelete(0, null, Projections.UserTableQuery.CONTENT_URI, DataStore.UserTable.ID + " NOT NULL", null);
        }
        return result;
    }

    public static Location getUserLocation() {
        return mUserLocation;
    }

    public static void setUserLocation(Location userLocation) {
        mUserLocation = userLocation;
    }

    public static String getGCMRegId() {
        return mRegId;
    }

    public static void setGCMRegId(String regId) {
        mRegId = regId;
    }

    public static void clearGCMRegId() {
        LoginManager.mRegId = null;
    }

    public interface LoginListener {
        public void onLogout();
    }
}
