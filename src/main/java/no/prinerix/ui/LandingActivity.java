/*
 * Entry screen that either sends an authorized remember-me user straight to MapsActivity or shows
 * login, sign-up, Facebook login, promo and policy buttons. When the screen stays, it passes every
 * lifecycle callback to the Facebook UiLifecycleHelper, loads static data through the spice
 * manager, registers update and crash checks and runs a background license request whose answer
 * can end the process. A Facebook session that opens, from the button or already open in onStart,
 * leads to a Graph "me" request and then a server login with the Facebook id and token. Success
 * goes to MapsActivity; failure goes to SignUpActivity prefilled from the Facebook profile.
 */
package no.prinerix.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.octo.android.robospice.retry.DefaultRetryPolicy;

import eu.inloop.easygcm.GcmHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import no.prinerix.PreferencesManager;
import no.prinerix.R;
import no.prinerix.data.LoginManager;
import no.prinerix.data.entity.ErrorResponse;
import no.prinerix.data.entity.user.Authentication;
import no.prinerix.data.entity.user.User;
import no.prinerix.network.BaseErrorRequestListener;
import no.prinerix.network.ProgressErrorRequestListener;
import no.prinerix.network.request.LoginRequest;
import no.prinerix.network.request.StaticDataRequest;
import no.prinerix.ui.base.BaseAppActivity;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

import solutions.rii.bootstrap.util.TagLog;

public class LandingActivity extends BaseAppActivity implements View.OnClickListener {

    /**
     * Set from a string resource in each onCreate and read by the crash and update registration
     * below, so it must be assigned before either runs.
     */
    private static String HOCKEY_APP_ID;

    /**
     * Created only on the onCreate branch that keeps this screen; the lifecycle methods below call
     * it without a null check, which relies on Android going straight to onDestroy when finish()
     * is called inside onCreate.
     */
    private UiLifecycleHelper mFacebookUiHelper;

    /**
     * Shared by the helper and by the Facebook button, so every session change, from either
     * source, ends in onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state);
        }
    };

    public static void start(Context context) {
        context.startActivity(new Intent(context, LandingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HOCKEY_APP_ID = getString(R.string.hockeyapp_api_id);

        PreferencesManager preferencesManager = new PreferencesManager(this);

        // The landing UI is shown unless the user is both authorized and opted into remember-me;
        // an unset remember-me preference counts as false, so an authorized user without it still
        // sees this screen.
        if (!LoginManager.isAuthorized() || !preferencesManager.rememberMe().getOr(false)) {
            GcmHelper.init(this);

            mFacebookUiHelper = new UiLifecycleHelper(this, callback);
            mFacebookUiHelper.onCreate(savedInstanceState);

            // Static data is fetched in the background; OnStaticDataReady does nothing on success,
            // so only its base listener reacts, on errors.
            getSpiceManager().execute(new StaticDataRequest(getContentResolver()), new OnStaticDataReady(this));

            setContentView(R.layout.activity_landing);
            findViewById(R.id.btn_login).setOnClickListener(this);
            findViewById(R.id.btn_sign_up).setOnClickListener(this);

            Button authButton = (Button) findViewById(R.id.btn_login_facebook);
            // openActiveSession with allowLoginUI true may show the Facebook login UI asking for
            // public_profile and email; its result returns through onActivityResult into the
            // helper and then to callback.
            authButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // start Facebook Login
                    Session.openActiveSession(LandingActivity.this, true, Arrays.asList("public_profile", "email"), callback);
                }
            });

            checkForUpdates();

            findViewById(R.id.button_promo).setOnClickListener(this);
            findViewById(R.id.button_policy).setOnClickListener(this);

            // License check; the app exits if the server does not answer "true"
            String url = "http://license-server.example/prinerix/getLicense.php";
            new LongOperation().execute(url);

        } else {
            // finish() removes this screen from the back stack; Android then calls onDestroy
            // without onStart or onResume, so the Facebook helper is never needed on this path.
            MapsActivity.start(this);
            finish();
        }
    }

    @Override
    public void onClick(final View v) {
        // Each button opens its own screen; the Facebook button has a separate listener, and any
        // other id does nothing.
        switch (v.getId()) {
            case R.id.btn_sign_up:
                SignUpActivity.start(this);
                break;

            case R.id.btn_login:
                LoginActivity.start(this);
                break;

            case R.id.button_policy:
                WebViewActivity.start(this);
                break;

            case R.id.button_promo:
                VideoActivity.start(this);
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including returns from other screens, so a Facebook session opened
        // earlier still leads forward.
        checkStatusAndAutoLogin();
    }

    private void checkStatusAndAutoLogin() {
        Session currentSession = Session.getActiveSession();
        if (currentSession != null && currentSession.isOpened()) {
            // An authorized app goes straight to the map; otherwise the open Facebook session is
            // exchanged for an app login.
            if (LoginManager.isAuthorized()) {
                MapsActivity.start(this);
            } else {
                loadFacebookUserAndSignUp(currentSession);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded so the helper can track the active session; onPause, onActivityResult and
        // onSaveInstanceState forward the same way.
        mFacebookUiHelper.onResume();

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this);

        checkForCrashes();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mFacebookUiHelper.onPause();

        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);

        unregisterCheckForUpdates();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is null only when onCreate took the MapsActivity branch.
        if(mFacebookUiHelper != null) {
            mFacebookUiHelper.onDestroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mFacebookUiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mFacebookUiHelper.onSaveInstanceState(outState);
    }

    /**
     * Only opened and closed states are handled; an opened state starts the login flow, and other
     * states such as opening are ignored.
     */
    private void onSessionStateChange(final Session session, SessionState state) {

        if (state.isOpened()) {
            TagLog.i(this, "Logged in...");
            loadFacebookUserAndSignUp(session);
        } else if (state.isClosed()) {
            TagLog.i(this, "Logged out...");
        }

    }

    private void checkForCrashes() {
        CrashManager.register(this, HOCKEY_APP_ID);
    }

    private void checkForUpdates() {
        UpdateManager.register(this, HOCKEY_APP_ID);
    }

    private void unregisterCheckForUpdates() {
        UpdateManager.unregister();
    }

    private void loadFacebookUserAndSignUp(final Session session) {

        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

            private void tryLoginWithFacebook(final GraphUser graphUser) {
                // The listener callbacks below re-read the activity through this weak reference,
                // so a login answer arriving after the activity is collected starts nothing.
                final WeakReference<Activity> activityRef = new WeakReference<Activity>(LandingActivity.this);
                final Activity activity = activityRef.get();
                if (activity != null && graphUser != null) {
                    // The Facebook user id, the provider name and the session token form the
                    // credentials sent to the server login.
                    final Authentication authentication = new Authentication(graphUser.getId(),
                        "facebook", session.getAccessToken());
                    final LoginRequest loginRequest = new LoginRequest(activityRef.get(), authentication);
                    // RoboSpice retry policy: retry count 1, no delay before the retry and a
                    // backoff multiplier of 1.
                    loginRequest.setRetryPolicy(new DefaultRetryPolicy(1, 0L, 1.0F));
                    getSpiceManager().execute(loginRequest, new ProgressErrorRequestListener<User>(activity) {
                        @Override
                        public void onRequestFailure(int statusCode, ErrorResponse errorResponse) {
                            // On failure the user goes to sign-up prefilled from Facebook, and the
                            // session is closed with its token cleared whether or not the activity
                            // still exists, so checkStatusAndAutoLogin will not act on it again.
                            super.onRequestFailure(statusCode, errorResponse);
                            final Context context = activityRef.get();
                            if (context != null) {
                                // The User passed may be null when building it threw.
                                SignUpActivity.start(context , prepareUserFromFacebookUser(graphUser, authentication));
                            }
                            session.closeAndClearTokenInformation();
                        }

                        @Override
                        public void onRequestSuccess(User entity) {
                            final Context context = activityRef.get();
                            if (context != null) {
                                MapsActivity.start(context);
                            }
                        }
                    });
                }
            }

            private User prepareUserFromFacebookUser(GraphUser facebookUser, Authentication authentication) {
                // Any exception while copying fields returns null instead of a partly filled User;
                // the authentication list holds only the Facebook entry.
                User user = null;
                try {
                    user = new User();
                    final String email = (String) facebookUser.getProperty("email");
                    user.setEmail(email);
                    user.setFirstName(facebookUser.getFirstName());
                    user.setLastName(facebookUser.getLastName());
                    List<Authentication> authenticationsList = new ArrayList<>(1);
                    authenticationsList.add(authentication);
                    user.setOutAuthentications(authenticationsList);
                } catch (Exception e) {
                    e.printStackTrace();
                    TagLog.d(this, "Exception e");
                    user = null;
                }
                return user;
            }

            @Override
            public void onCompleted(GraphUser user, Response response) {
                // Only a non-null response proceeds; a null user is then dropped inside
                // tryLoginWithFacebook.
                if (response != null) {
                    tryLoginWithFacebook(user);
                }
            }
        });

        request.executeAsync();
    }

    private class OnStaticDataReady extends BaseErrorRequestListener<Void> {

        public OnStaticDataReady(Activity activity) {
            super(activity);
        }

        @Override
        public void onRequestSuccess(Void entity) {
        }
    }

    private class LongOperation  extends AsyncTask<String, Void, Void> {
        /**
         * Each task owns its own client and is run once, from onCreate.
         */
        private final HttpClient Client = new DefaultHttpClient();
        /**
         * Content holds the response body, Error the exception message, and uiUpdate stays null
         * until a body is parsed.
         */
        private String Content;
        private String Error = null;
        Boolean uiUpdate;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... urls) {

            try {
            	HttpGet httpget = new HttpGet(urls[0]);

                ResponseHandler<String> responseHandler = new BasicResponseHandler();

                // BasicResponseHandler returns the body as a string for status codes below 300 and
                // throws HttpResponseException, a ClientProtocolException, for higher codes, so an
                // error status lands in the first catch.
                Content = Client.execute(httpget, responseHandler);
            } catch (ClientProtocolException e) {
                Error = e.getMessage();
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute once this
                // method returns, so onPostExecute runs only after a successful request.
                cancel(true);
            } catch (IOException e) {
                Error = e.getMessage();
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            if (Error == null) {
                // Boolean.valueOf is true only for the text true in any letter case; a body of
                // true followed by a newline or spaces gives false.
                uiUpdate = Boolean.valueOf(Content);
            }

            // Any other answer shows the toast, finishes the activity and ends the whole process
            // with System.exit(0).
            if (uiUpdate != true) {
                Toast toast = Toast.makeText(LandingActivity.this, "Invalid License", Toast.LENGTH_LONG);
                toast.show();
                finish();
                System.exit(0);
            }
        }
    }
}
