/*
 * Deletes one time slot on the server, then removes the same slot from the local table, and
 * returns the number of local rows deleted, or 0 when no user is stored.
 */
package no.prinerix.network.request;

import android.content.Context;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import no.prinerix.data.LoginManager;
import no.prinerix.data.Projections;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

public class DeleteTimeslotRequest extends RetrofitSpiceRequest<Integer, PrineRixApi> {

    private Context context;
    private long parkingPlaceId, timeSlotId;

    public DeleteTimeslotRequest(Context context, long parkingPlaceId, long timeSlotId) {
        super(Integer.class, PrineRixApi.class);

        this.context = context;
        this.parkingPlaceId = parkingPlaceId;
        this.timeSlotId = timeSlotId;
    }

    @Override
    public Integer loadDataFromNetwork() throws Exception {
        int value = 0;
        final User user = LoginManager.getUser();
        if (null != user) {
            String token = user.getAuthToken();

            // The server call comes first, so a thrown error leaves the local slot in place and
            // the local table only loses slots the server accepted deleting.
            getService().deleteTimeSlot("Token token=" + token, parkingPlaceId, timeSlotId);
            // Matching both ids removes the slot only if it belongs to this place; a slot id
            // stored under another place gives a count of 0.
            String selection = "parking_place_id = ? AND _id = ?";
            String[] selectionArgs = {String.valueOf(parkingPlaceId), String.valueOf(timeSlotId)};
            value = context.getContentResolver().delete(Projections.TimeSlotTableQuery.CONTENT_URI, selection, selectionArgs);
        }
        return value;
    }

}
