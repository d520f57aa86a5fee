/*
 * Drives the account screens end to end under Robolectric against a BackendStub on a local port:
 * tests click through real activities, wait on the main looper with AppHost.waitFor while requests
 * run, then check the next started activity, LoginManager's user, preferences or provider rows.
 * setUp must run first: it starts the stub, binds ApiSpiceService, clears static state and swaps
 * the Facebook SDK's executor for a list, so SDK requests are held instead of sent. tearDown puts
 * the executor back, drops the active Session and stops the stub. facebookSignsIn plays the
 * Facebook side through the SDK's own non-public code by reflection.
 */
package no.prinerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Settings;
import com.facebook.model.GraphObject;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import no.prinerix.data.LoginManager;
import no.prinerix.data.PrineRixProvider;
import no.prinerix.ui.LandingActivity;
import no.prinerix.ui.LoginActivity;
import no.prinerix.ui.MapsActivity;
import no.prinerix.ui.SignUpActivity;
import no.prinerix.ui.VideoActivity;
import no.prinerix.ui.WebViewActivity;
import no.prinerix.ui.widget.SettingsListAdapter.Setting.Ids;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackendStub;

/**
 * Launch, sign up, log in, forgot password, Facebook log in, policy and promo from the landing screen,
 * and the menu's Facebook link. Facebook's service can't be had: the test hands over its answers (a
 * token, the me request's user) and the app's code runs on.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The body of the "me" answer; its id is the uid linked in linkedFacebookUserGoesToMap and
     * looked up in menuLinksFacebookToAccount, and its email and last name are what the sign-up
     * form is expected to show when prefilled.
     */
    private static final String GRAPH_USER = "{\"id\":\"10001\",\"first_name\":\"Kari\","
            + "\"last_name\":\"Nordmann\",\"email\":\"kari.fb@example.com\"}";

    private BackendStub mBackend;
    /**
     * The SDK's executor from before setUp, kept so tearDown can hand it back to the SDK.
     */
    private Executor mSdkExecutor;
    /**
     * Every Runnable the SDK executes while a test runs lands here and is never run;
     * queuedGraphRequest only searches it.
     */
    private final List<Runnable> mSdkTasks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The stub must be up, and prinerix.api.url pointed at it, before any activity is built,
        // or the app's first requests have nowhere to go.
        mBackend = AppHost.startBackend();
        // Without this binding the app's SpiceManagers find no service under Robolectric, and no
        // request would ever run.
        AppHost.bindApiSpiceService();
        // A new process: no user in memory, and no screen of an earlier test hearing this test's
        // Facebook session through the broadcast manager.
        clearStatic(LoginManager.class, "mUser");
        // Nulling the singleton makes the next getInstance build a new manager with no receivers
        // registered.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        // The SDK's background work (Graph requests among it) waits here instead of going out.
        mSdkExecutor = Settings.getExecutor();
        // As an Executor, mSdkTasks::add just appends each task, so Graph requests wait in the
        // list until the test reads them.
        Settings.setExecutor(mSdkTasks::add);
    }

    @After
    public void tearDown() {
        Settings.setExecutor(mSdkExecutor);
        // The SDK caches the token, and the next sign-in would skip the login screen.
        if (Session.getActiveSession() != null) {
            // Clearing the token stops the next test's Facebook login from finding a cached
            // session and skipping the login screen.
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
        // Each test gets a new stub, so backend users made here are gone for the next test.
        mBackend.stop();
    }

    @Test
    public void signUpFromLandingOpensMap() throws Exception {
        // open clicks the landing button, checks that the click started SignUpActivity and builds
        // it from that intent.
        SignUpActivity signUp = open(landing(), R.id.btn_sign_up, SignUpActivity.class);
        final Spinner country = (Spinner) signUp.findViewById(R.id.country);
        // The country adapter is only set once the list has loaded; a selection made before then
        // would have nothing to select.
        AppHost.waitFor(() -> country.getAdapter() != null);
        fillSignUp(signUp);
        // Position 2 in this order is Sweden, which is why the saved country id is expected to be
        // "SE".
        country.setSelection(2); // by name: Denmark, Norway, Sweden, United Kingdom
        // The name is emptied after filling so the first submit fails validation.
        type(signUp, R.id.name, "");

        // With the name empty this submit only shows the required error on the field.
        shadowOf(signUp).clickMenuItem(R.id.action_sign_up);
        assertEquals("This field is required",
                String.valueOf(((TextView) signUp.findViewById(R.id.name)).getError()));

        type(signUp, R.id.name, "Kari");
        shadowOf(signUp).clickMenuItem(R.id.action_sign_up);

        // awaitStarted waits until an activity start is recorded, then checks that it is
        // MapsActivity.
        assertFalse(awaitStarted(signUp, MapsActivity.class).isFinishing());
        assertEquals("Kari", LoginManager.getUser().getFirstName()); // the first try was not sent
        assertEquals("SE", LoginManager.getUser().getCountry().getId());
        assertEquals("NO 987 654 321", LoginManager.getUser().getCompanyNumber()); // as the backend answers
    }

    @Test
    public void logInWithRememberMeOpensMap() throws Exception {
        // The user exists at the backend with password "secret1" but is not logged in locally, so
        // the login form has to do the work.
        AppHost.signUp("ola@example.com", "Ola");
        LoginActivity login = open(landing(), R.id.btn_login, LoginActivity.class);
        // typeLogin always types the same email as the sign-up above.
        typeLogin(login, "secret1");
        ((CheckBox) login.findViewById(R.id.remember_me)).setChecked(true);

        login.findViewById(R.id.btn_login).performClick();

        assertFalse(awaitStarted(login, MapsActivity.class).isFinishing());
        // getOr(false) makes a missing key count as false, so the check passes only if the login
        // wrote true.
        assertTrue(new PreferencesManager(login).rememberMe().getOr(false));
    }

    @Test
    public void wrongPasswordShowsServerError() throws Exception {
        AppHost.signUp("ola@example.com", "Ola");
        final LoginActivity login = open(landing(), R.id.btn_login, LoginActivity.class);
        typeLogin(login, "wrong-one");

        login.findViewById(R.id.btn_login).performClick();

        // No activity starts on failure, so the test looks for the server's message among the
        // shown texts.
        AppHost.waitFor(() -> texts(login).contains("Invalid email or password"));
        assertFalse(LoginManager.isAuthorized());
    }

    @Test
    public void forgotPasswordSendsResetForTypedEmail() throws Exception {
        AppHost.signUp("ola@example.com", "Ola");
        final LoginActivity login = open(landing(), R.id.btn_login, LoginActivity.class);
        // Password left empty: the reset is asked for the typed email only.
        typeLogin(login, "");

        login.findViewById(R.id.btn_forgot_password).performClick();

        AppHost.waitFor(() -> texts(login).contains(login.getString(R.string.forgot_password_sent)));
    }

    @Test
    public void rememberedUserStartsOnMap() throws Exception {
        // logIn stores the user through LoginManager.saveUser, which this test later relies on
        // being persisted.
        AppHost.logIn("ola@example.com", "Ola");
        new PreferencesManager(RuntimeEnvironment.getApplication()).rememberMe().put(true).commit();
        // A new process: nothing in memory, the application starts and loads the saved user.
        clearStatic(LoginManager.class, "mUser");
        // Running the application's onCreate again loads the saved user, since the in-memory one
        // was just cleared.
        RuntimeEnvironment.getApplication().onCreate();

        // It finishes in onCreate, so Android goes on to onDestroy without starting it.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).create().get();

        // Only create() is run, so finishing is what is checked, not a destroyed state.
        assertTrue(landing.isFinishing());
        assertEquals(MapsActivity.class.getName(),
                shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linkedFacebookUserGoesToMap() throws Exception {
        // The PUT links uid 10001 to this account at the backend, so the Facebook "me" answer
        // matches an existing user.
        String token = AppHost.signUp("kari@example.com", "Kari").getAuthToken();
        AppHost.call("PUT", "/api/authentications/link/facebook.json", token, "application/json",
                "{\"uid\":\"10001\"}".getBytes(StandardCharsets.UTF_8));
        LandingActivity landing = landing();

        landing.findViewById(R.id.btn_login_facebook).performClick();
        facebookSignsIn(landing);

        assertFalse(awaitStarted(landing, MapsActivity.class).isFinishing());
    }

    @Test
    public void unknownFacebookUserSignsUpPrefilled() throws Exception {
        LandingActivity landing = landing();

        landing.findViewById(R.id.btn_login_facebook).performClick();
        facebookSignsIn(landing);

        // The uid is unknown to the backend, so the app goes to sign-up with the Graph user's
        // fields filled in.
        SignUpActivity signUp = awaitStarted(landing, SignUpActivity.class);
        assertEquals("kari.fb@example.com", ((EditText) signUp.findViewById(R.id.email)).getText().toString());
        assertEquals("Nordmann", ((EditText) signUp.findViewById(R.id.last_name)).getText().toString());
        // The Facebook session is no longer open once its data has gone to the sign-up form.
        assertFalse(Session.getActiveSession().isOpened());
    }

    @Test
    public void menuLinksFacebookToAccount() throws Exception {
        AppHost.logIn("ola@example.com", "Ola");
        final MapsActivity map = Robolectric.buildActivity(MapsActivity.class).setup().get();

        ((ListView) map.findViewById(R.id.settings_list)).performItemClick(null, Ids.SETTING_SOCIAL, 0);
        facebookSignsIn(map);

        AppHost.waitFor(() -> texts(map).contains(map.getString(R.string.social_linked)));
        // The user had no authentications before, so index 0 is the one just linked.
        assertEquals("facebook", LoginManager.getUser().getAuthentications().get(0).getProvider());
        // The provider row for the link carries the uid from the "me" answer.
        try (Cursor c = map.getContentResolver().query(PrineRixProvider.contentUri("authentication"),
                null, "uid = ? AND provider = ?", new String[] {"10001", "facebook"}, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void policyAndPromoOpenTheirMedia() throws Exception {
        LandingActivity landing = landing();
        WebViewActivity policy = open(landing, R.id.button_policy, WebViewActivity.class);
        assertEquals("file:///android_asset/policy.html",
                shadowOf((WebView) policy.findViewById(R.id.web_view)).getLastLoadedUrl());

        VideoActivity promo = open(landing, R.id.button_promo, VideoActivity.class);
        VideoView video = (VideoView) promo.findViewById(R.id.video_view);
        assertEquals("android.resource://no.prinerix/raw/promo", shadowOf(video).getVideoURIString());
        // isPlaying is checked without any extra call, so the promo starts during setup.
        assertTrue(video.isPlaying());
    }

    /**
     * What Facebook answers once the user signs in: its login screen returns a token to the
     * activity that opened it, and the SDK's me request, waiting on the SDK's executor, gets the user.
     */
    private void facebookSignsIn(Activity activity) throws Exception {
        // Runs posted work so the SDK's login activity has been started before it is looked for.
        ShadowLooper.idleMainLooper();
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        // The same start is recorded in both lists; taking it here too keeps a later awaitStarted
        // from picking up the SDK's login activity instead of the app's next screen.
        shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
        Object request = login.intent.getSerializableExtra("request");
        // A token valid for one hour from now (3600000 ms) with the public_profile and email
        // permissions.
        AccessToken token = AccessToken.createFromExistingAccessToken("fb-token",
                new Date(System.currentTimeMillis() + 3600000L), new Date(), AccessTokenSource.WEB_VIEW,
                Arrays.asList("public_profile", "email"));
        // createTokenResult is not public; calling it builds the same result object the SDK's
        // login activity returns, bound to the original request.
        Method tokenResult = Class.forName("com.facebook.AuthorizationClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // Delivered as onActivityResult with the extra key the SDK reads, so the SDK opens its
        // Session with the token.
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra(
                "com.facebook.LoginActivity:Result", (Serializable) tokenResult.invoke(null, request, token)));
        // Lets the session callbacks run, after which the app's "me" request is waiting in
        // mSdkTasks.
        ShadowLooper.idleMainLooper();

        Request me = queuedGraphRequest();
        assertEquals("me", me.getGraphPath());
        // Response's constructor is not public; the arguments are the request, no connection, the
        // raw body, the parsed object and false.
        Constructor<Response> response = Response.class.getDeclaredConstructor(Request.class,
                HttpURLConnection.class, String.class, GraphObject.class, boolean.class);
        response.setAccessible(true);
        // Calling the callback on the test thread stands in for the network answer; the app's own
        // code then picks log in, sign up or link.
        me.getCallback().onCompleted(response.newInstance(me, null, GRAPH_USER,
                GraphObject.Factory.create(new JSONObject(GRAPH_USER)), false));
    }

    /** The Graph request an AsyncTask's future holds on the SDK's executor. */
    private Request queuedGraphRequest() throws Exception {
        // Searches the declared fields of each held task for a RequestAsyncTask; the first one
        // found wins, and only the first request of its batch is returned.
        for (Runnable task : mSdkTasks) {
            for (Field field : task.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                if (field.get(task) instanceof RequestAsyncTask) {
                    Method requests = RequestAsyncTask.class.getDeclaredMethod("getRequests");
                    requests.setAccessible(true);
                    return ((RequestBatch) requests.invoke(field.get(task))).get(0);
                }
            }
        }
        // Reached when the app never issued a Graph request.
        throw new AssertionError("no Graph request queued");
    }

    private static LandingActivity landing() {
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(LandingActivity.class).setup().get();
    }

    /** Clicks the button and starts the activity the click asked for, as Android would. */
    private static <T extends Activity> T open(Activity from, int buttonId, Class<T> type) {
        from.findViewById(buttonId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The intent is passed on to the new activity so any extras the click added reach it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static <T extends Activity> T awaitStarted(final Activity from, Class<T> type) throws Exception {
        // peek does not consume, so the wait does not lose the start that the next line takes.
        AppHost.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void fillSignUp(Activity activity) {
        type(activity, R.id.last_name, "Nordmann");
        type(activity, R.id.email, "kari@example.com");
        type(activity, R.id.password, "secret1");
        type(activity, R.id.phone_number, "+47 912 34 567");
        type(activity, R.id.licence_plate, "EL 12345");
        type(activity, R.id.corporate_number, "NO 987 654 321"); // corporate is the form's default
        // Runs main-looper work posted while the fields were typed.
        ShadowLooper.idleMainLooper();
    }

    private static void typeLogin(Activity activity, String password) {
        type(activity, R.id.email, "ola@example.com");
        type(activity, R.id.password, password);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // visibleTexts skips views that are not shown, so texts of hidden views never match.
        AppHost.visibleTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** Static state that a new process would start without. */
    private static void clearStatic(Class<?> type, String name) throws Exception {
        // getDeclaredField finds only fields of that exact class, and set(null, …) works only on a
        // static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
