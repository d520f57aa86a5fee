package no.prinerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.VideoView;
import android.webkit.WebView;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import no.prinerix.data.LoginManager;
import no.prinerix.ui.LandingActivity;
import no.prinerix.ui.LoginActivity;
import no.prinerix.ui.MapsActivity;
import no.prinerix.ui.SignUpActivity;
import no.prinerix.ui.VideoActivity;
import no.prinerix.ui.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackendStub;

/** J1-J5 from the landing screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private BackendStub mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = AppHost.startBackend();
        AppHost.bindApiSpiceService();
        setLoggedInUser(null);
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void signUpFromLandingOpensMap() throws Exception {
        SignUpActivity signUp = open(landing(), R.id.btn_sign_up, SignUpActivity.class);
        final Spinner country = (Spinner) signUp.findViewById(R.id.country);
        AppHost.waitFor(() -> country.getAdapter() != null);
        fillSignUp(signUp, "Kari");
        country.setSelection(2); // by name: Denmark, Norway, Sweden, United Kingdom

        shadowOf(signUp).clickMenuItem(R.id.action_sign_up);

        MapsActivity map = awaitMap(signUp);
        assertFalse(map.isFinishing());
        assertEquals("kari@example.com", LoginManager.getUser().getEmail());
        assertEquals("SE", LoginManager.getUser().getCountry().getId());
    }

    @Test
    public void signUpWithEmptyNameShowsErrorAndSendsNothing() throws Exception {
        SignUpActivity signUp = open(landing(), R.id.btn_sign_up, SignUpActivity.class);
        fillSignUp(signUp, "");

        shadowOf(signUp).clickMenuItem(R.id.action_sign_up);

        assertEquals(signUp.getString(R.string.error_field_required),
                ((MaterialEditText) signUp.findViewById(R.id.name)).getError().toString());
        // Nobody signed up with the address, so the backend takes it.
        AppHost.signUp("kari@example.com", "Kari");
    }

    @Test
    public void logInWithRememberMeOpensMap() throws Exception {
        AppHost.signUp("ola@example.com", "Ola");
        LoginActivity login = open(landing(), R.id.btn_login, LoginActivity.class);
        typeLogin(login, "ola@example.com", "secret1");
        ((CheckBox) login.findViewById(R.id.remember_me)).setChecked(true);

        login.findViewById(R.id.btn_login).performClick();

        MapsActivity map = awaitMap(login);
        assertFalse(map.isFinishing());
        assertEquals("Ola", LoginManager.getUser().getFirstName());
        assertTrue(new PreferencesManager(login).rememberMe().getOr(false));
    }

    @Test
    public void wrongPasswordShowsServerError() throws Exception {
        AppHost.signUp("ola@example.com", "Ola");
        final LoginActivity login = open(landing(), R.id.btn_login, LoginActivity.class);
        typeLogin(login, "ola@example.com", "wrong-one");

        login.findViewById(R.id.btn_login).performClick();

        AppHost.waitFor(() -> texts(login).contains("Invalid email or password"));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
        assertFalse(LoginManager.isAuthorized());
    }

    @Test
    public void forgotPasswordSendsResetForTypedEmail() throws Exception {
        AppHost.signUp("ola@example.com", "Ola");
        final LoginActivity login = open(landing(), R.id.btn_login, LoginActivity.class);
        typeLogin(login, "ola@example.com", "");

        login.findViewById(R.id.btn_forgot_password).performClick();

        AppHost.waitFor(() -> texts(login).contains(login.getString(R.string.forgot_password_sent)));
    }

    @Test
    public void rememberedUserStartsOnMap() throws Exception {
        AppHost.logIn("ola@example.com", "Ola");
        new PreferencesManager(RuntimeEnvironment.getApplication()).rememberMe().put(true).commit();
        // A new process: nothing in memory, the application starts and loads the saved user.
        setLoggedInUser(null);
        RuntimeEnvironment.getApplication().onCreate();

        // It finishes in onCreate, so Android goes on to onDestroy without starting it.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).create().get();

        assertTrue(landing.isFinishing());
        assertEquals(MapsActivity.class.getName(),
                shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void policyAndPromoOpenTheirMedia() throws Exception {
        LandingActivity landing = landing();
        WebViewActivity policy = open(landing, R.id.button_policy, WebViewActivity.class);
        assertEquals("file:///android_asset/policy.html",
                shadowOf((WebView) policy.findViewById(R.id.web_view)).getLastLoadedUrl());

        VideoActivity promo = open(landing, R.id.button_promo, VideoActivity.class);
        VideoView video = (VideoView) promo.findViewById(R.id.video_view);
        assertEquals("android.resource://no.prinerix/raw/promo",
                shadowOf(video).getVideoURIString());
        assertTrue(video.isPlaying());
    }

    private static LandingActivity landing() {
        return Robolectric.buildActivity(LandingActivity.class).setup().get();
    }

    /** Clicks the view and starts the activity the click asked for, as Android would. */
    private static <T extends Activity> T open(Activity from, int buttonId, Class<T> type) {
        from.findViewById(buttonId).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static MapsActivity awaitMap(final Activity from) throws Exception {
        AppHost.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MapsActivity.class, intent).setup().get();
    }

    private static void fillSignUp(Activity activity, String firstName) {
        type(activity, R.id.name, firstName);
        type(activity, R.id.last_name, "Nordmann");
        type(activity, R.id.email, "kari@example.com");
        type(activity, R.id.password, "secret1");
        type(activity, R.id.phone_number, "+47 912 34 567");
        type(activity, R.id.licence_plate, "EL 12345");
        ((Spinner) activity.findViewById(R.id.account_type)).setSelection(1);
        ShadowLooper.idleMainLooper();
    }

    private static void typeLogin(Activity activity, String email, String password) {
        type(activity, R.id.email, email);
        type(activity, R.id.password, password);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** LoginManager keeps the user in a static field, which outlives one test's application. */
    private static void setLoggedInUser(Object user) throws Exception {
        Field field = LoginManager.class.getDeclaredField("mUser");
        field.setAccessible(true);
        field.set(null, user);
    }
}
