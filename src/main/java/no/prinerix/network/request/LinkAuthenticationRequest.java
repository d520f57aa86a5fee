/*
 * Links an external login to the logged-in account. The authentication is sent under the provider
 * path, the server's reply is inserted into the local authentication table with the user's id, and
 * the request's own authentication object is also passed to the in-memory user. With no login it
 * returns null.
 */
package no.prinerix.network.request;

import android.content.ContentValues;
import android.content.Context;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import no.prinerix.data.LoginManager;
import no.prinerix.data.Projections;
import no.prinerix.data.entity.user.Authentication;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

public class LinkAuthenticationRequest extends RetrofitSpiceRequest<Authentication, PrineRixApi> {

    private final Context context;
    private final Authentication authentication;
    private final String provider;

    public LinkAuthenticationRequest(Context context, Authentication authentication) {
        super(Authentication.class, PrineRixApi.class);
        this.context = context;
        this.authentication = authentication;
        // The provider is fixed here, so every link goes to the facebook path whatever
        // authentication is passed in.
        this.provider = "facebook";
    }

    @Override
    public Authentication loadDataFromNetwork() throws Exception {
        // This local shadows the field of the same name. The field is what gets sent and what
        // saveAuthentication receives, while the local holds the server's reply, which is stored
        // and returned.
        Authentication authentication = null;
        if (LoginManager.isAuthorized()) {
            final User user = LoginManager.getUser();
            String token = user.getAuthToken();
            long id = user.getId();
            authentication = getService().linkAuthentication(provider, this.authentication, "Token token=" + token);
            ContentValues contentValues = authentication.toValues();
            contentValues.put("user_id", id);
            context.getContentResolver().insert(Projections.AuthenticationTableQuery.CONTENT_URI, contentValues);
            user.saveAuthentication(this.authentication);
        }
        return authentication;
    }
}
