/*
 * Saves the user's notification settings on the server, either from a given Setting or built from
 * local preferences, and returns the server's copy. A logged-in user is a precondition, since the
 * token is read before anything else.
 */
package no.prinerix.network.request;

import android.content.Context;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import no.prinerix.PreferencesManager;
import no.prinerix.data.LoginManager;
import no.prinerix.data.entity.user.Setting;
import no.prinerix.network.PrineRixApi;

/**
 * PrineRix update user settings request.
 */
public class UpdateUserSettingsRequest extends RetrofitSpiceRequest<Setting, PrineRixApi> {

  private Setting setting;
  private PreferencesManager manager;

  public UpdateUserSettingsRequest(Context context) {
    super(Setting.class, PrineRixApi.class);

    this.manager = new PreferencesManager(context);
  }

  /**
   * Each constructor sets only one of setting and manager; the context form leaves setting null so
   * that loadDataFromNetwork builds it from preferences.
   */
  public UpdateUserSettingsRequest(Setting setting) {
    super(Setting.class, PrineRixApi.class);
    this.setting = setting;
  }

  @Override
  public Setting loadDataFromNetwork() throws Exception {
    final String token = LoginManager.getUser().getAuthToken();

    if (setting == null) {
      setting = new Setting();
      // Each stored preference defaults to true when it has no value.
      setting.setParkingPlacePurchasePush(manager.pushNewOrderParkingPlace().getOr(true));
      setting.setProlongRentRenterNotificationPush(manager.pushRenterEnds30min().getOr(true));
      setting.setProlongRentOwnerNotificationPush(manager.pushOwnerEnds45min().getOr(true));
    }
    return getService().updateUserSettings(setting, "Token token=" + token);
  }
}
