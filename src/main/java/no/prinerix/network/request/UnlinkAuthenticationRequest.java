/*
 * Unlinks the Facebook login from the current account. It first calls the server, then deletes the
 * matching local authentication row and clears that provider from the in-memory user. Nothing
 * happens when LoginManager reports no authorized user.
 */
package no.prinerix.network.request;

import android.content.Context;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import no.prinerix.data.LoginManager;
import no.prinerix.data.Projections;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

/**
 * PrineRix unlink Facebook authentication request.
 */
public class UnlinkAuthenticationRequest extends RetrofitSpiceRequest<Void, PrineRixApi> {

  private final Context context;
  private final String provider;

  public UnlinkAuthenticationRequest(Context context) {
    super(Void.class, PrineRixApi.class);
    this.context = context;
    this.provider = "facebook";
  }

  @Override
  public Void loadDataFromNetwork() throws Exception {

    if (LoginManager.isAuthorized()) {
      final User user = LoginManager.getUser();
      final String token = user.getAuthToken();

      getService().unlinkAuthentication(provider, "Token token=" + token);

      // The local row is removed only after the server call returns; if that call throws, local
      // state stays as it was.
      context.getContentResolver().delete(
          Projections.AuthenticationTableQuery.CONTENT_URI,
          "user_id = ? AND provider = ?",
          new String[] { String.valueOf(user.getId()), provider });

      user.clearAuthentication("facebook");
    }
    return null;
  }
}
