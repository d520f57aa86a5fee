/*
 * Changes the logged-in user's password on the server, then stores the token the server returns on
 * the in-memory user and in that user's row of the local user table, so later requests use the new
 * token. It always returns null and does nothing when nobody is logged in.
 */
package no.prinerix.network.request;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import no.prinerix.data.LoginManager;
import no.prinerix.data.Projections;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

public class ChangePasswordRequest extends RetrofitSpiceRequest<Void, PrineRixApi> {

    private final Context context;
    private final String oldPassword;
    private final String newPassword;


    public ChangePasswordRequest(Context context, String oldPassword, String newPassword) {
        super(Void.class, PrineRixApi.class);

        this.context = context;
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        if (LoginManager.isAuthorized()) {
            User user = LoginManager.getUser();
            String token = user.getAuthToken();
            // The current token authorizes the call, and only after the call returns is the user's
            // token replaced with the response's auth_token value; a failure throws before any
            // local state changes.
            user.setAuthToken(getService().changePassword(oldPassword, newPassword, "Token token=" + token).get("auth_token"));
            final ContentValues values = new ContentValues(1);
            values.put("auth_token", user.getAuthToken());
            final ContentResolver contentResolver = context.getContentResolver();
            // Updates only the row whose _id equals the user's id, and writes only the auth_token
            // column.
            contentResolver.update(Projections.UserTableQuery.CONTENT_URI, values, "_id = ?", new String[]{String.valueOf(user.getId())});
        }
        return null;
    }

}
