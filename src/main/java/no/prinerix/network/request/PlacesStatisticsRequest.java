/*
 * Fetches aggregate statistics for the parking places matching the SearchQueryMapBuilder filters,
 * authenticated with the logged-in user's token, and writes nothing locally.
 */
package no.prinerix.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import no.prinerix.data.LoginManager;
import no.prinerix.data.entity.ParkingPlaceStatistics;
import no.prinerix.data.entity.SearchQueryMapBuilder;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

/**
 * Loads places statistics.
 */
public class PlacesStatisticsRequest extends RetrofitSpiceRequest<ParkingPlaceStatistics, PrineRixApi> {

  private final SearchQueryMapBuilder searchQueryMapBuilder;

  public PlacesStatisticsRequest(SearchQueryMapBuilder searchQueryMapBuilder) {

    super(ParkingPlaceStatistics.class, PrineRixApi.class);

    this.searchQueryMapBuilder = searchQueryMapBuilder;
  }

  @Override
  public ParkingPlaceStatistics loadDataFromNetwork() throws Exception {

    final User user = LoginManager.getUser();
    // Stays null when no user is logged in, and that null is what the request returns.
    ParkingPlaceStatistics placesStatistics = null;
    if (user != null) {
      final String token = user.getAuthToken();
      placesStatistics = getService().getPlacesStatistics(searchQueryMapBuilder, "Token token=" + token);
    }
    return placesStatistics;
  }
}
