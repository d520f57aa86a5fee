/*
 * Deletes a parking place on the server, then deletes the matching local row, and returns how many
 * local rows the provider removed, or 0 when no user is stored.
 */
package no.prinerix.network.request;

import android.content.Context;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import no.prinerix.data.LoginManager;
import no.prinerix.data.PrineRixProvider;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

public class DeleteParkingPlaceRequest extends RetrofitSpiceRequest<Integer, PrineRixApi> {

    private Context context;
    private long parkingPlaceId;

    public DeleteParkingPlaceRequest(Context context, long parkingPlaceId) {
        super(Integer.class, PrineRixApi.class);

        this.context = context;
        this.parkingPlaceId = parkingPlaceId;
    }

    @Override
    public Integer loadDataFromNetwork() throws Exception {
        int value = 0;
        final User user = LoginManager.getUser();
        if (null != user) {
            String token = user.getAuthToken();
            // The server call comes first, so if it throws the local row is kept; the place in the
            // response is discarded.
            getService().deletePlace(parkingPlaceId, "Token token=" + token);
            // Deletes through the item URI built for this id, with no selection; the count
            // returned is whatever the provider reports.
            value = context.getContentResolver().delete(PrineRixProvider.contentUri("parking_place", parkingPlaceId), null, null);
        }
        return value;
    }

}
