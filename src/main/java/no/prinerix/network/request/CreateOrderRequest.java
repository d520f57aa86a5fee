/*
 * Books a parking place for a time range. It builds an Order holding the place id, start, end,
 * license plate and phone, posts it with the current user's token, then writes the returned order
 * and its child records to the local provider in one batch. With no stored user it skips the
 * network and returns null.
 */
package no.prinerix.network.request;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.util.ArrayList;

import no.prinerix.data.LoginManager;
import no.prinerix.data.PrineRixProvider;
import no.prinerix.data.entity.Order;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

public class CreateOrderRequest extends RetrofitSpiceRequest<Order, PrineRixApi> {

    private Context context;
    private final long parkingPlaceId, startAt, endAt;
    private final String licensePlate, phoneNumber;

    public CreateOrderRequest(Context context, long parkingPlaceId, long startAt, long endAt, String licensePlate, String phoneNumber) {
        super(Order.class, PrineRixApi.class);
        this.context = context;
        this.parkingPlaceId = parkingPlaceId;
        this.startAt = startAt;
        this.endAt = endAt;
        this.licensePlate = licensePlate;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public Order loadDataFromNetwork() throws Exception {
        Order order = null;
        final User user = LoginManager.getUser();
        if (null != user) {
            String token = user.getAuthToken();

            // This Order serves only as the request body; the Order returned by createBooking is
            // the one stored and returned.
            final Order query = new Order();
            query.setOutParkingPlaceId(parkingPlaceId);
            query.setStartAt(startAt);
            query.setEndAt(endAt);
            query.setLicensePlate(licensePlate);
            query.setPhone(phoneNumber);

            order = getService().createBooking(query,"Token token=" + token);
            // saveWithChild fills this list with provider operations for the order and its
            // children, tied to the user id, and applyBatch runs them under the provider's
            // authority. The capacity of 2 is only an initial size. If createBooking throws,
            // nothing is written locally.
            ArrayList<ContentProviderOperation> list = new ArrayList<>(2);
            order.saveWithChild(list, user.getId());
            context.getContentResolver().applyBatch(PrineRixProvider.AUTHORITY, list);
        }
        return order;
    }

}
