/*
 * Searches parking places with the filters held in a SearchQueryMapBuilder. When that builder
 * carries a user id, the cached places for that user are replaced with the result. Without a
 * logged-in user it makes no call and returns an empty array rather than null.
 */
package no.prinerix.network.request;

import android.content.ContentValues;
import android.content.Context;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import no.prinerix.data.LoginManager;
import no.prinerix.data.Projections;
import no.prinerix.data.entity.ParkingPlace;
import no.prinerix.data.entity.SearchQueryMapBuilder;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

import solutions.rii.bootstrap.util.TagLog;

/**
 * Parking places list loader.
 */
public class ParkingPlacesRequest extends RetrofitSpiceRequest<ParkingPlace[], PrineRixApi> {

  private final Context context;
  private final SearchQueryMapBuilder searchQueryMapBuilder;

  public ParkingPlacesRequest(final Context context, final SearchQueryMapBuilder searchQueryMapBuilder) {
    super(ParkingPlace[].class, PrineRixApi.class);

    this.context = context;
    this.searchQueryMapBuilder = searchQueryMapBuilder;
  }

  @Override
  public ParkingPlace[] loadDataFromNetwork() throws Exception {

    final User user = LoginManager.getUser();
    ParkingPlace[] parkingPlaces = null;
    if (user != null) {
      TagLog.d(this, user.toString());
      final String token = user.getAuthToken();
      parkingPlaces = getService().placesList(searchQueryMapBuilder, "Token token=" + token);

      // Only a search scoped to a user id is cached; any other search just returns the array.
      final Long userId = searchQueryMapBuilder.getUserId();
      if (userId != null) {
        final ContentValues[] parkingPlaceContentValues = new ContentValues[parkingPlaces.length];
        for (int i = 0; i < parkingPlaces.length; i++) {
          parkingPlaceContentValues[i] = parkingPlaces[i].toValues();
          // Each row is tagged with the searched user id, so the delete below removes exactly this
          // set on the next run.
          parkingPlaceContentValues[i].put("user_id", userId);
        }

        // The delete goes through the no-notify URI, so observers see a single change, from the
        // bulk insert that follows.
        context.getContentResolver().delete(Projections.ParkingPlaceTableQuery.CONTENT_URI_NO_NOTIFY, "user_id = ?", new String[] { userId.toString() });
        context.getContentResolver().bulkInsert(Projections.ParkingPlaceTableQuery.CONTENT_URI, parkingPlaceContentValues);
      }
    } else {
      parkingPlaces = new ParkingPlace[0];
    }
    return parkingPlaces;
  }
}
