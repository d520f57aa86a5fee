package no.prinerix.network.request;

import android.content.Context;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import no.prinerix.data.LoginManager;
import no.prinerix.data.entity.user.AuthUserWrapper;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

/**
 * PrineRix update user request.
 */
public class UpdateUserRequest extends RetrofitSpiceRequest<User, PrineRixApi> {

  private final User user;
  private final Context context;

  public UpdateUserRequest(Context context, User user) {
    super(User.class, PrineRixApi.class);
    this.user = user;
    this.context = context;
  }

  @Override
  public User loadDataFromNetwork() throws Exception {
    final String token = this.user.getAuthToken();
    // Uses the token of the user passed in, not the logged-in user.
    final User user = getService().updateUser(new AuthUserWrapper(this.user, null), "Token token=" + token);
    // The returned user gets the token that was sent, so the saved user stays authorized. Saving
    // is synchronous, as in RegisterRequest.
    user.setAuthToken(token);
    LoginManager.saveUser(context, user);
    return user;
  }
}
