/*
 * Fetches the time slots on the available path for the parking place with the given id, using the
 * current user's token.
 */
package no.prinerix.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import no.prinerix.data.LoginManager;
import no.prinerix.data.entity.TimeSlot;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

public class FreeTimeslotListRequest extends RetrofitSpiceRequest<TimeSlot.TimeSlotList, PrineRixApi> {

    private long id;

    public FreeTimeslotListRequest(long id) {
        super(TimeSlot.TimeSlotList.class, PrineRixApi.class);

        this.id = id;

    }

    @Override
    public TimeSlot.TimeSlotList loadDataFromNetwork() throws Exception {

        TimeSlot.TimeSlotList timeSlotList = null;
        final User user = LoginManager.getUser();
        // With no stored user it returns null without a network call, so listeners must handle a
        // null list.
        if (null != user) {
            String token = user.getAuthToken();
            timeSlotList = getService().getFreeTimeSlots("Token token=" + token, id);
        }
        return timeSlotList;
    }

}
