/*
 * Loads one issue by id with the logged-in user's token, or returns null without a network call
 * when nobody is logged in.
 */
package no.prinerix.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import no.prinerix.data.LoginManager;
import no.prinerix.data.entity.IssuesResponse;
import no.prinerix.network.PrineRixApi;

public class GetIssueRequest extends RetrofitSpiceRequest<IssuesResponse, PrineRixApi> {

    private long issueId;

    public GetIssueRequest(long issueId) {
        super(IssuesResponse.class, PrineRixApi.class);
        this.issueId = issueId;
    }

    @Override
    public IssuesResponse loadDataFromNetwork() throws Exception {
        // getUser is read only after isAuthorized has passed.
        return LoginManager.isAuthorized() ? getService().getIssue("Token token=" + LoginManager.getUser().getAuthToken(), issueId) : null;
    }

}
