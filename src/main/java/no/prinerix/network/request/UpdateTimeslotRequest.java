/*
 * Pushes an edited time slot to the server and applies the same values to the local row. It
 * returns the number of local rows updated, and 0 rather than null when no user is logged in.
 */
package no.prinerix.network.request;

import android.content.Context;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import no.prinerix.data.LoginManager;
import no.prinerix.data.Projections;
import no.prinerix.data.entity.TimeSlot;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

/**
 * Updates a time slot of a parking place.
 */
public class UpdateTimeslotRequest extends RetrofitSpiceRequest<Integer, PrineRixApi> {

  private Context context;
  private TimeSlot timeSlot;
  private long timeSlotId;
  private long parkingPlaceId;

  public UpdateTimeslotRequest(Context context, long parkingPlaceId, long timeSlotId, TimeSlot timeSlot) {
    super(Integer.class, PrineRixApi.class);

    this.context = context;
    this.parkingPlaceId = parkingPlaceId;
    this.timeSlotId = timeSlotId;
    this.timeSlot = timeSlot;
  }

  @Override
  public Integer loadDataFromNetwork() throws Exception {

    final User user = LoginManager.getUser();
    Integer result = 0;
    if (user != null) {

      final String token = user.getAuthToken();

      // The server's response is ignored; the local row receives the values that were sent.
      getService().updateTimeSlot("Token token=" + token, parkingPlaceId, timeSlotId, timeSlot);
      // Both ids must match, so a slot id that belongs to another place updates nothing and the
      // result is 0.
      final String where = "parking_place_id = ? AND _id = ?";
      result = context.getContentResolver().update(
          Projections.TimeSlotTableQuery.CONTENT_URI,
          timeSlot.toValues(),
          where,
          new String[] { String.valueOf(parkingPlaceId), String.valueOf(timeSlotId) });
    }
    return result;
  }
}
