/*
 * Logs a user in either with credentials (the User constructor) or with an external authentication
 * (the Authentication constructor); the unused one stays null, and both go into one
 * AuthUserWrapper. A push registration id, when present, is attached as a MobileDevice. The
 * returned user is saved through LoginManager and then returned.
 */
package no.prinerix.network.request;

import android.content.Context;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import eu.inloop.easygcm.GcmHelper;

import java.lang.ref.WeakReference;

import no.prinerix.data.LoginManager;
import no.prinerix.data.entity.user.AuthUserWrapper;
import no.prinerix.data.entity.user.Authentication;
import no.prinerix.data.entity.user.MobileDevice;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

public class LoginRequest extends RetrofitSpiceRequest<User, PrineRixApi> {

    public static final String PROVIDER_FACEBOOK = "facebook";
    private final User user;
    private final Authentication authentication;
    /**
     * Held weakly so a pending request does not keep the context alive. If the context has been
     * collected by the time the request runs, no login is tried and null is returned.
     */
    private final WeakReference<Context> context;

    public LoginRequest(Context context, User user) {
        super(User.class, PrineRixApi.class);
        this.user = user;
        authentication = null;
        this.context = new WeakReference<>(context);
    }

    public LoginRequest(Context context, Authentication authentication) {
        super(User.class, PrineRixApi.class);
        this.authentication = authentication;
        this.user = null;
        this.context = new WeakReference<>(context);
    }

    @Override
    public User loadDataFromNetwork() throws Exception {
        final Context c = context.get();
        User user = null;
        if (null != c) {
            AuthUserWrapper loginEntity = new AuthUserWrapper(this.user, this.authentication);
            // A null registration id just means no device is sent with the login.
            String registrationId = GcmHelper.getRegistrationId(c);
            if (registrationId != null) {
                loginEntity.setGcmDevice(new MobileDevice(registrationId));
            }
            user = getService().login(loginEntity);
            // Saved before returning, so the user is stored when the listener opens the map.
            LoginManager.saveUser(c, user);
        }

        return user;
    }

}
