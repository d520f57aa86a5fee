/*
 * Registers a new account on the server and, while the caller's context is still alive, stores the
 * returned user through LoginManager. The context is held weakly, so a pending request does not
 * keep it in memory.
 */
package no.prinerix.network.request;

import android.content.Context;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.lang.ref.WeakReference;

import no.prinerix.data.LoginManager;
import no.prinerix.data.entity.user.AuthUserWrapper;
import no.prinerix.data.entity.user.MobileDevice;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

public class RegisterRequest extends RetrofitSpiceRequest<User, PrineRixApi> {

  private final User user;
  private final WeakReference<Context> contextWeakReference;

  public RegisterRequest(final Context context, final User user) {
    super(User.class, PrineRixApi.class);
    this.user = user;
    this.contextWeakReference = new WeakReference<Context>(context);
  }

  @Override
  public User loadDataFromNetwork() throws Exception {

    final AuthUserWrapper loginEntity = new AuthUserWrapper(this.user, null);
    // A device record is attached only when LoginManager has a GCM registration id; otherwise the
    // wrapper is sent without one.
    final String regId = LoginManager.getGCMRegId();
    if (regId != null) {
      loginEntity.setGcmDevice(new MobileDevice(regId));
    }

    final User user = getService().register(loginEntity);
    // Saved before returning, so the user is stored when the listener opens the map. A context
    // already gone leaves it unsaved.
    final Context context = contextWeakReference.get();
    if (context != null) {
      LoginManager.saveUser(context, user);
    }
    return user;
  }
}
