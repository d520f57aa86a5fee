/*
 * Reports an issue against an order. The constructor assembles a multipart body of longitude,
 * latitude, description and, when given, license plate and photo. loadDataFromNetwork posts it
 * with the logged-in user's token and returns the server's response, or null when nobody is logged
 * in.
 */
package no.prinerix.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import java.io.File;

import no.prinerix.data.LoginManager;
import no.prinerix.data.entity.IssuesResponse;
import no.prinerix.network.PrineRixApi;

import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedString;

public class IssuesSendRequest extends RetrofitSpiceRequest<IssuesResponse, PrineRixApi> {

    private long orderId;
    private MultipartTypedOutput multipartTypedOutput;

    public IssuesSendRequest(long orderId, double longitude, double latitude, String description, String licensePlate, String photoPath) {
        super(IssuesResponse.class, PrineRixApi.class);
        this.orderId = orderId;
        multipartTypedOutput = new MultipartTypedOutput();
        // Coordinates are sent as text from String.valueOf, so 10.75 becomes "10.75".
        multipartTypedOutput.addPart("issue[longitude]", new TypedString(String.valueOf(longitude)));
        multipartTypedOutput.addPart("issue[latitude]", new TypedString(String.valueOf(latitude)));
        multipartTypedOutput.addPart("issue[description]", new TypedString(description));
        // A null plate or photo path leaves that part out of the body entirely, rather than
        // sending it empty.
        if (null != licensePlate) {
            multipartTypedOutput.addPart("issue[license_plate]", new TypedString(licensePlate));
        }
        if (null != photoPath) {
            // TypedFile only wraps the path; the file is read when the body is written during the
            // request, so it must still exist at that point.
            multipartTypedOutput.addPart("issue[photo]", new TypedFile("image/jpg", new File(photoPath)));
        }
    }

    @Override
    public IssuesResponse loadDataFromNetwork() throws Exception {

        return LoginManager.isAuthorized() ? getService().sendIssues("Token token=" + LoginManager.getUser().getAuthToken(), orderId, multipartTypedOutput) : null;

    }

}
