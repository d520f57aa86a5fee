/*
 * Shows one parking issue with its photo, description, state and any answer, and lets the user
 * accept or reject it while it is still new. The screen can be opened with a full issue parcel
 * plus a booking flag, or with only an issue id; with an id, the issue is fetched from the server
 * first. Both paths end in init, which fills the views and decides whether the accept and reject
 * buttons appear. Accepting sends a request at once, while rejecting first asks for a non-empty
 * answer in a dialog. Both responses go to IssueListener, which refreshes the status and answer
 * and hides the buttons.
 */
package no.prinerix.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.rengwuxian.materialedittext.MaterialEditText;

import no.prinerix.R;
import no.prinerix.data.PrineRixProvider;
import no.prinerix.data.entity.IssuesResponse;
import no.prinerix.network.ProgressDialogFragmentErrorRequestListener;
import no.prinerix.network.ProgressErrorRequestListener;
import no.prinerix.network.request.ActionIssueRequest;
import no.prinerix.network.request.GetIssueRequest;
import no.prinerix.ui.base.BaseAppActivity;

import solutions.rii.bootstrap.util.Toaster;

public class ShowIssuesActivity extends BaseAppActivity implements View.OnClickListener {
    public static final String ISSUE_BOOKING = "booking";
    private static final String ISSUE_ISSUE_ID = "issue_id";
    public static final String ISSUE_KEY = "issue_key";
    public static final String ISSUE_ORDER_ID = "order_id";
    public static int REQUEST_CODE_SHOW_ISSUE = 115;
    /**
     * Stays -1 until init copies the id from a loaded issue, and the accept and reject requests
     * send it as it stands.
     */
    private long issueId = -1;
    private RelativeLayout buttonView;
    private Button buttonAccept;
    private Button buttonReject;
    private TextView textViewStatus;
    private TextView textViewAnswer;
    private TextView textViewAnswerTitle;
    /**
     * Read by up navigation to build the order URI; set from the intent in onCreate and replaced
     * by the issue's own order id in init.
     */
    private long mOrderId;

    /**
     * With booking set to true, init only shows the answer and never offers the accept and reject
     * buttons.
     */
    public static void start(Context context, IssuesResponse issue, boolean booking) {
        Intent i = new Intent(context, ShowIssuesActivity.class);
        i.putExtra(ISSUE_KEY, issue);
        i.putExtra(ISSUE_BOOKING, booking);
        context.startActivity(i);
    }

    /**
     * No issue parcel is attached here, so onCreate fetches the issue by id and always calls init
     * with booking false.
     */
    public static Intent getStartIntent(Context c, long issueId, Long orderId) {
        Intent i = new Intent(c, ShowIssuesActivity.class);
        i.putExtra(ISSUE_ISSUE_ID, issueId);
        i.putExtra(ISSUE_ORDER_ID, orderId);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_issues);
        textViewStatus = (TextView) findViewById(R.id.textViewStatus);
        // Falls back to 0 when the extra is missing; init overwrites it once an issue is loaded.
        mOrderId = getIntent().getLongExtra(ISSUE_ORDER_ID, 0);
        if (getIntent().hasExtra(ISSUE_ISSUE_ID)) {
            long issueId = getIntent().getLongExtra(ISSUE_ISSUE_ID, 0);
            // The issue is fetched asynchronously, so init runs a second time when the response
            // arrives, after the direct call below has already returned.
            getSpiceManager().execute(new GetIssueRequest(issueId),
                    new ProgressDialogFragmentErrorRequestListener<IssuesResponse>(this) {
                        @Override
                        public void onRequestSuccess(IssuesResponse issue) {
                            super.onRequestSuccess(issue);
                            init(issue, false);
                        }
                    });
        }
        // When the activity was opened by id only, this extra is absent and init receives null,
        // which leaves the views untouched until the fetched issue arrives.
        IssuesResponse issuesResponse = getIntent().getParcelableExtra(ISSUE_KEY);
        boolean booking = getIntent().getBooleanExtra(ISSUE_BOOKING, true);
        init(issuesResponse, booking);
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        Intent intent = super.getSupportParentActivityIntent();
        // Adds the order's content URI to the parent intent, so the parent screen receives the
        // order this issue belongs to.
        Uri data = PrineRixProvider.contentUri("orders", mOrderId);
        intent.setData(data);
        return intent;
    }

    private void init(IssuesResponse issuesResponse, boolean booking) {
        if (issuesResponse != null) {
            issueId = issuesResponse.getId();
            mOrderId = issuesResponse.getOrderId();
            setTitle(getString(R.string.issues_place_issue_number, issueId));
            String urlImage = issuesResponse.getPhoto().getOriginal();
            // A null original URL shows the no-picture view; otherwise Glide loads and crops the
            // photo and the placeholder is hidden.
            if (urlImage != null) {
                Glide.with(this).load(urlImage).centerCrop().into((ImageView) findViewById(R.id.image));
                findViewById(R.id.no_picture_view).setVisibility(View.INVISIBLE);
            }
            else {
                findViewById(R.id.no_picture_view).setVisibility(View.VISIBLE);
            }
            ((TextView) findViewById(R.id.textViewDetail)).setText(issuesResponse.getDescription());
            // The answer views are looked up here because setAnswer uses them, so setAnswer must
            // only run after init has seen a non-null issue.
            textViewAnswer = (TextView) findViewById(R.id.textViewAnswer);
            textViewAnswerTitle = (TextView) findViewById(R.id.textViewLabel);
            String state = issuesResponse.getState();
            setStatus(state);
            // Booking screens are read-only; other screens offer the buttons only in the NEW
            // state. For example, booking false with state REJECTED skips the buttons and shows
            // the stored answer.
            if (booking) {
                setAnswer(issuesResponse);
            }
            else if (state.equals(IssuesResponse.NEW)) {
                buttonView = (RelativeLayout) findViewById(R.id.button_view);
                buttonView.setVisibility(View.VISIBLE);
                buttonAccept = (Button) findViewById(R.id.btn_accept);
                buttonReject = (Button) findViewById(R.id.btn_reject);
                buttonAccept.setOnClickListener(this);
                buttonReject.setOnClickListener(this);
            }
            else {
                setAnswer(issuesResponse);
            }
        }
    }

    /**
     * Only REJECTED and ACCEPTED change the text color; any other state keeps the color from the
     * layout.
     */
    private void setStatus(String state) {
        textViewStatus.setText(state);
        if (state.equals(IssuesResponse.REJECTED)) {
            textViewStatus.setTextColor(getResources().getColor(R.color.red));
        }
        else if (state.equals(IssuesResponse.ACCEPTED)) {
            textViewStatus.setTextColor(getResources().getColor(R.color.color_logo));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_accept:
                // Accepting needs no answer text, so null is sent in its place.
                ActionIssueRequest request = new ActionIssueRequest(issueId, ActionIssueRequest.ACCEPT, null);
                getSpiceManager().execute(request, new IssueListener(this));
                break;

            case R.id.btn_reject:

                // Rejecting requires a reason, so a dialog with a text field collects it before
                // any request is sent.
                new MaterialDialog.Builder(this).title(R.string.issue_answer_is_empty)
                        .customView(R.layout.material_dialog_edit_text, true)
                        .positiveText(R.string.issues_send).negativeText(R.string.cancel)
                        .callback(new MaterialDialog.ButtonCallback() {

                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                MaterialEditText answerInput = (MaterialEditText) dialog.getCustomView().findViewById(R.id.answer);
                                String issueAnswer = answerInput.getText().toString();
                                // An empty answer sends nothing and shows an error toast instead.
                                if (!TextUtils.isEmpty(issueAnswer)) {
                                    ActionIssueRequest request = new ActionIssueRequest(issueId, ActionIssueRequest.REJECT, issueAnswer);
                                    getSpiceManager().execute(request, new IssueListener(ShowIssuesActivity.this));
                                }
                                else {
                                    Toaster.showError(ShowIssuesActivity.this, getString(R.string.issue_answer_is_empty));
                                }
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {

                            }
                        }
                        ).show();
                break;
        }
    }

    private class IssueListener extends ProgressErrorRequestListener<IssuesResponse> {

        public IssueListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onRequestSuccess(IssuesResponse issuesResponse) {
            super.onRequestSuccess(issuesResponse);
            // Both buttons are disabled even when the response is null, so the same action cannot
            // be sent twice.
            buttonAccept.setEnabled(false);
            buttonReject.setEnabled(false);
            if (issuesResponse != null) {
                setStatus(issuesResponse.getState());
                setAnswer(issuesResponse);
                // buttonView is only assigned when init showed the buttons, hence the null check.
                if (buttonView != null) {
                    buttonView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * When the answer is null, the title and answer views keep whatever visibility the layout
     * gives them.
     */
    private void setAnswer(IssuesResponse issuesResponse) {
        String answer = issuesResponse.getAnswer();
        if (answer != null) {
            textViewAnswerTitle.setVisibility(View.VISIBLE);
            textViewAnswer.setVisibility(View.VISIBLE);
            textViewAnswer.setText(answer);
        }
    }
}
