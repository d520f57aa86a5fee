/*
 * Creates a time slot under a parking place on the server with the current user's token, then
 * inserts the returned slot into the local time slot table and returns it. With no stored user it
 * returns null without calling the server.
 */
package no.prinerix.network.request;

import android.content.ContentValues;
import android.content.Context;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import no.prinerix.data.LoginManager;
import no.prinerix.data.Projections;
import no.prinerix.data.entity.TimeSlot;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

public class CreateTimeslotRequest extends RetrofitSpiceRequest<TimeSlot, PrineRixApi> {

    private Context context;
    private long parkingPlaceId;
    private TimeSlot timeslot;

    public  CreateTimeslotRequest(Context context, long parkingPlaceId, TimeSlot timeSlot) {
        super(TimeSlot.class, PrineRixApi.class);

        this.context = context;
        this.parkingPlaceId = parkingPlaceId;
        this.timeslot = timeSlot;
    }

    @Override
    public TimeSlot loadDataFromNetwork() throws Exception {
        TimeSlot timeSlot = null;
        final User user = LoginManager.getUser();
        if (null != user) {
            String token = user.getAuthToken();

            timeSlot = getService().createTimeSlot("Token token=" + token, parkingPlaceId, timeslot);
            ContentValues values = timeSlot.toValues();
            // The parent place id comes from this request's own field, which ties the local row to
            // the place it was created under; DeleteTimeslotRequest later matches on this
            // parking_place_id column.
            values.put("parking_place_id", parkingPlaceId);
            context.getContentResolver().insert(Projections.TimeSlotTableQuery.CONTENT_URI, values);
        }
        return timeSlot;
    }

}
