package no.prinerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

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
import no.prinerix.data.entity.user.User;
import no.prinerix.ui.LandingActivity;
import no.prinerix.ui.MapsActivity;
import no.prinerix.ui.SignUpActivity;
import no.prinerix.ui.widget.SettingsListAdapter;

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
 * J4 and the menu's Facebook link. Facebook's sign-in service can't be had: the test hands over
 * what it would answer, the result of Facebook's login screen and the GraphUser of the SDK's me
 * request, which stays queued on the SDK's executor. From there on the app's code runs.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookHandOverTest {

    private static final String GRAPH_USER = "{\"id\":\"10001\",\"first_name\":\"Kari\","
            + "\"last_name\":\"Nordmann\",\"email\":\"kari.fb@example.com\"}";

    private BackendStub mBackend;
    private Executor mSdkExecutor;
    private final List<Runnable> mSdkTasks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        mBackend = AppHost.startBackend();
        AppHost.bindApiSpiceService();
        Field user = LoginManager.class.getDeclaredField("mUser");
        user.setAccessible(true);
        user.set(null, null);
        // Earlier tests' screens stay resumed, and their Facebook helpers would hear this test's
        // session through the broadcast manager, which outlives a test like the process would.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        mSdkExecutor = Settings.getExecutor();
        Settings.setExecutor(mSdkTasks::add);
    }

    @After
    public void tearDown() {
        Settings.setExecutor(mSdkExecutor);
        // The SDK caches the token for the next sign-in, which would then skip the login screen.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
        mBackend.stop();
    }

    @Test
    public void linkedFacebookUserGoesToMap() throws Exception {
        User user = AppHost.signUp("kari@example.com", "Kari");
        AppHost.call("PUT", "/api/authentications/link/facebook.json", user.getAuthToken(), "application/json",
                "{\"uid\":\"10001\"}".getBytes(StandardCharsets.UTF_8));
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();

        landing.findViewById(R.id.btn_login_facebook).performClick();
        facebookSignsIn(landing);

        AppHost.waitFor(() -> shadowOf(landing).peekNextStartedActivity() != null);
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Robolectric.buildActivity(MapsActivity.class, next).setup().get().isFinishing());
        assertEquals("kari@example.com", LoginManager.getUser().getEmail());
    }

    @Test
    public void unknownFacebookUserSignsUpPrefilled() throws Exception {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();

        landing.findViewById(R.id.btn_login_facebook).performClick();
        facebookSignsIn(landing);

        AppHost.waitFor(() -> shadowOf(landing).peekNextStartedActivity() != null);
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, next).setup().get();
        assertEquals("kari.fb@example.com", text(signUp, R.id.email));
        assertEquals("Nordmann", text(signUp, R.id.last_name));
        assertFalse(Session.getActiveSession().isOpened());
    }

    @Test
    public void menuLinksFacebookToAccount() throws Exception {
        AppHost.logIn("ola@example.com", "Ola");
        MapsActivity map = Robolectric.buildActivity(MapsActivity.class).setup().get();
        ListView menu = (ListView) map.findViewById(R.id.settings_list);

        menu.performItemClick(null, SettingsListAdapter.Setting.Ids.SETTING_SOCIAL, 0);
        facebookSignsIn(map);

        AppHost.waitFor(() -> texts(map).contains(map.getString(R.string.social_linked)));
        assertEquals("facebook", LoginManager.getUser().getAuthentications().get(0).getProvider());
        try (Cursor c = map.getContentResolver().query(PrineRixProvider.contentUri("authentication"),
                null, "provider = ?", new String[] {"facebook"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("10001", c.getString(c.getColumnIndexOrThrow("uid")));
        }
    }

    /**
     * What Facebook answers once the user signs in: its login screen returns a token to the
     * activity that opened it, and the SDK's me request gets the GraphUser.
     */
    private void facebookSignsIn(Activity activity) throws Exception {
        ShadowLooper.idleMainLooper();
        IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", login.intent.getComponent().getClassName());
        Object request = login.intent.getSerializableExtra("request");
        AccessToken token = AccessToken.createFromExistingAccessToken("fb-token", new Date(
                System.currentTimeMillis() + 3600000L), new Date(), AccessTokenSource.WEB_VIEW,
                Arrays.asList("public_profile", "email"));
        Method tokenResult = Class.forName("com.facebook.AuthorizationClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginActivity:Result",
                (Serializable) tokenResult.invoke(null, request, token));
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, data);
        ShadowLooper.idleMainLooper();

        Request me = queuedRequest();
        assertEquals("me", me.getGraphPath());
        Constructor<Response> response = Response.class.getDeclaredConstructor(Request.class,
                HttpURLConnection.class, String.class, GraphObject.class, boolean.class);
        response.setAccessible(true);
        me.getCallback().onCompleted(response.newInstance(me, null, GRAPH_USER,
                GraphObject.Factory.create(new JSONObject(GRAPH_USER)), false));
    }

    /** The one Graph request waiting on the SDK's executor (an AsyncTask's future). */
    private Request queuedRequest() throws Exception {
        for (Runnable task : mSdkTasks) {
            for (Field field : task.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                if (field.get(task) instanceof RequestAsyncTask) {
                    Method requests = RequestAsyncTask.class.getDeclaredMethod("getRequests");
                    requests.setAccessible(true);
                    RequestBatch batch = (RequestBatch) requests.invoke(field.get(task));
                    return batch.get(0);
                }
            }
        }
        throw new AssertionError("no Graph request queued");
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }
}
