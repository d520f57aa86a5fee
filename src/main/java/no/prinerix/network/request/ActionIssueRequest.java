/*
 * Accepts or rejects an issue on the server with the logged-in user's token and returns the
 * updated issue; when nobody is logged in it returns null without any network call.
 */
package no.prinerix.network.request;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

import no.prinerix.data.LoginManager;
import no.prinerix.data.entity.IssuesResponse;
import no.prinerix.network.PrineRixApi;

public class ActionIssueRequest extends RetrofitSpiceRequest<IssuesResponse, PrineRixApi> {

    public static final String ACCEPT = "accept";
    public static final String REJECT = "reject";
    private long issueId;
    private String action;
    private String issueAnswer;

    public ActionIssueRequest(long issueId, String action, String issueAnswer) {
        super(IssuesResponse.class, PrineRixApi.class);
        this.issueId = issueId;
        this.action = action;
        this.issueAnswer = issueAnswer;
    }


    @Override
    public IssuesResponse loadDataFromNetwork() throws Exception {
        if (LoginManager.isAuthorized()) {
            // For ACCEPT the answer is replaced by null, which drops issue[answer] from the URL;
            // any other action, such as REJECT, sends the stored answer. The action string becomes
            // part of the path, so issue 7 with "reject" goes to /api/issues/7/reject.json.
            return ACCEPT.equals(action) ? getService().actionIssue("Token token=" + LoginManager.getUser().getAuthToken(), issueId, action, null) :
                    getService().actionIssue("Token token=" + LoginManager.getUser().getAuthToken(), issueId, action, issueAnswer);
        }
        return null;
    }
}
