/*
 * Creates a parking place owned by the current user. The place and a file are packed into a
 * multipart body and posted with the user's token, and the server's copy is inserted into the
 * local parking place table and returned. With no stored user it returns null without a network
 * call.
 */
package no.prinerix.network.request;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.io.File;

import no.prinerix.data.LoginManager;
import no.prinerix.data.Projections;
import no.prinerix.data.entity.ParkingPlace;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.PrineRixApi;

public class CreateOwnParkingPlaceRequest extends RetrofitSpiceRequest<ParkingPlace, PrineRixApi> {

    private Context context;
    private final ParkingPlace parkingPlace;
    private File file;

    public CreateOwnParkingPlaceRequest(Context context, ParkingPlace parkingPlace, File file) {
        super(ParkingPlace.class, PrineRixApi.class);
        this.context = context;
        this.parkingPlace = parkingPlace;
        this.file = file;
    }

    @Override
    public ParkingPlace loadDataFromNetwork() throws Exception {
        ParkingPlace yourParkingPlace = null;
        final User user = LoginManager.getUser();
        if (null != user) {
            String token = user.getAuthToken();

            yourParkingPlace = getService().createOwnParkingPlace("Token token=" + token, parkingPlace.prepareTypedOutput(file));
            // The place is linked to the user from LoginManager before toValues builds the row to
            // insert.
            yourParkingPlace.setUser(user);
            Uri result = context.getContentResolver().insert(Projections.ParkingPlaceTableQuery.CONTENT_URI, yourParkingPlace.toValues());
            // The insert result, the new row's URI, is only logged; whatever it is, the server's
            // place is still returned.
            Log.d("CreateOwnParkingPlace", "inserted: " + result);

        }
        return yourParkingPlace;
    }

}
