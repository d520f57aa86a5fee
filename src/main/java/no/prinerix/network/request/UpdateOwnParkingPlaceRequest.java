/*
 * Sends edits to a parking place the user owns, together with an optional image, and writes the
 * server's version back to the local parking_place row. It returns null when no user is logged in.
 */
package no.prinerix.network.request;

import android.content.Context;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.io.File;

import no.prinerix.data.LoginManager;
import no.prinerix.data.PrineRixProvider;
import no.prinerix.data.entity.ParkingPlace;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

/**
 * Updates an own parking place.
 */
public class UpdateOwnParkingPlaceRequest extends RetrofitSpiceRequest<ParkingPlace, PrineRixApi> {

  private Context context;
  private final ParkingPlace parkingPlace;
  private File file;

  public UpdateOwnParkingPlaceRequest(Context context, ParkingPlace parkingPlace, File imageFile) {
    super(ParkingPlace.class, PrineRixApi.class);

    this.context = context;
    this.parkingPlace = parkingPlace;
    this.file = imageFile;
  }

  @Override
  public ParkingPlace loadDataFromNetwork() throws Exception {

    final User user = LoginManager.getUser();
    ParkingPlace result = null;
    if (user != null) {
      final String token = user.getAuthToken();
      final Long id = parkingPlace.getId();

      // Sends the place together with the optional photo file.
      result = getService().updateOwnParkingPlace("Token token=" + token, id, parkingPlace.prepareTypedOutput(file));
      // The current user is set on the returned place before it is converted to values and handed
      // back.
      result.setUser(user);

      // The row is chosen by the id that was sent, not by the returned one, and the notifying URI
      // is used so observers reload.
      context.getContentResolver().update(PrineRixProvider.contentUri("parking_place", id), result.toValues(), null, null);
    }

    return result;
  }
}
