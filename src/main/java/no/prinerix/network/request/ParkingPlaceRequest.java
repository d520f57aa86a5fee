/*
 * Fetches one parking place by id with the logged-in user's token, optionally passing start and
 * end times to the server. It returns null when no user is logged in and stores nothing locally.
 */
package no.prinerix.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import no.prinerix.data.LoginManager;
import no.prinerix.data.entity.ParkingPlace;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

public class ParkingPlaceRequest extends RetrofitSpiceRequest<ParkingPlace, PrineRixApi> {

  private Long mEndAt;
  private Long mStartAt;
  private long mId;

  public ParkingPlaceRequest(long parkingId) {
    // The one-argument form passes null for both time bounds.
    this(parkingId, null, null);
  }

  public ParkingPlaceRequest(long parkingId, Long startAt, Long endAt) {
    super(ParkingPlace.class, PrineRixApi.class);

    mId = parkingId;
    mStartAt = startAt;
    mEndAt = endAt;
  }

  @Override
  public ParkingPlace loadDataFromNetwork() throws Exception {
    final User user = LoginManager.getUser();
    ParkingPlace parkingPlace = null;

    if (user != null) {
      String token = user.getAuthToken();
      parkingPlace = getService().place(mId, mStartAt, mEndAt, "Token token=" + token);
    }

    return parkingPlace;
  }
}
