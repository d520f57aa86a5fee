/*
 * Drives the profile screen, its password and payment dialogs and the map's settings list under
 * Robolectric against a BackendStub. Results are checked in three places: LoginManager's user, the
 * app's provider tables through count, and the backend's own copy, fetched by a fresh login in
 * backendUser. setUp clears static state, then builds the landing screen and waits for its
 * currencies so the profile's spinners have data. map() keeps the map's controller in mMap, which
 * clickMenu and profile() read, so a test calls map() or profile() before clickMenu.
 */
package no.prinerix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.tale.prettysharedpreferences.PrettySharedPreferences;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import no.prinerix.data.LoginManager;
import no.prinerix.data.PrineRixProvider;
import no.prinerix.data.entity.user.User;
import no.prinerix.ui.LandingActivity;
import no.prinerix.ui.MapsActivity;
import no.prinerix.ui.ProfileActivity;
import no.prinerix.ui.widget.SettingsListAdapter.Setting.Ids;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackendStub;

/**
 * Profile, password, payment info, social link, push settings and logout from the map's menu tab
 * against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsTest {

    private BackendStub mBackend;
    /**
     * The map from the latest map() call; a test can pause and resume it to make the menu reread
     * the user.
     */
    private ActivityController<MapsActivity> mMap;

    @Before
    public void setUp() throws Exception {
        mBackend = AppHost.startBackend();
        AppHost.bindApiSpiceService();
        // A new process: no user in memory and no preference editors cached by the library.
        Field user = LoginManager.class.getDeclaredField("mUser");
        user.setAccessible(true);
        user.set(null, null);
        // The library keeps editors in this static map; clearing it keeps editors from an earlier
        // test's preferences from being reused.
        Field editors = PrettySharedPreferences.class.getDeclaredField("TYPE_EDITOR_MAP");
        editors.setAccessible(true);
        ((Map<?, ?>) editors.get(null)).clear();
        // The landing screen fills the countries and currencies before anyone logs in.
        Robolectric.buildActivity(LandingActivity.class).setup();
        // Five currency rows mark the landing screen's loading as finished.
        AppHost.waitFor(() -> count("currency", null) == 5);
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void profileSaveKeepsTokenAndRenamesMenuEntry() throws Exception {
        // The token is kept to show that saving the profile does not replace it.
        String token = AppHost.logIn("ola@example.com", "Ola").getAuthToken();
        ProfileActivity profile = profile();
        type(profile, R.id.name, "Olav");
        type(profile, R.id.email, "ola.example.com");
        View save = profile.findViewById(R.id.action_save);

        // The email has no "@", so the save stops at the field error and sends nothing; the
        // backend still has the old name.
        save.performClick();
        assertEquals(profile.getString(R.string.error_invalid_email), error(profile, R.id.email));
        assertEquals("Ola", backendUser("ola@example.com").getFirstName());

        type(profile, R.id.email, "ola@example.com");
        ((Spinner) profile.findViewById(R.id.account_type)).setSelection(0); // from private to corporate
        // Delivers the spinner selection on the main looper before the corporate number is typed.
        ShadowLooper.idleMainLooper();
        type(profile, R.id.corporate_number, "NO 987 654 321");
        save.performClick();

        // The profile finishes only after the backend has answered the save.
        AppHost.waitFor(profile::isFinishing);
        assertEquals(token, LoginManager.getUser().getAuthToken());
        // The country stays the "NO" that AppHost.signUp gave the user.
        assertEquals("NO", LoginManager.getUser().getCountry().getId());
        assertEquals("NO 987 654 321", backendUser("ola@example.com").getCompanyNumber());
        // Pausing and resuming makes the map rebuild its menu; the entry shows first and last
        // name, the last name coming from AppHost.signUp.
        mMap.pause().resume();
        ListView menu = (ListView) mMap.get().findViewById(R.id.settings_list);
        assertEquals("Olav Hansen", menu.getItemAtPosition(Ids.SETTING_USER).toString());

        profile = profile(); // shown as corporate with its number; back to private clears it
        assertEquals(0, ((Spinner) profile.findViewById(R.id.account_type)).getSelectedItemPosition());
        assertEquals("NO 987 654 321", ((TextView) profile.findViewById(R.id.corporate_number)).getText().toString());
        ((Spinner) profile.findViewById(R.id.account_type)).setSelection(1);
        ShadowLooper.idleMainLooper();
        profile.findViewById(R.id.action_save).performClick();
        AppHost.waitFor(profile::isFinishing);
        // Going back to private sends an empty company number, which the backend keeps as "".
        assertEquals("", backendUser("ola@example.com").getCompanyNumber());
    }

    @Test
    public void changePasswordChecksFieldsThenReplacesToken() throws Exception {
        String token = AppHost.logIn("ola@example.com", "Ola").getAuthToken();
        final ProfileActivity profile = profile();
        MaterialDialog dialog = dialogOf(profile.findViewById(R.id.change_password));
        View change = dialog.getActionButton(DialogAction.POSITIVE);

        // All fields empty, so the first check, on the old password, fails.
        change.performClick();
        assertEquals("This field is required", error(dialog, R.id.password_old));
        type(dialog, R.id.password_old, "secret1");
        type(dialog, R.id.password_new, "secret");
        // "secret" is exactly 6 characters and is rejected, so 6 is not enough.
        change.performClick();
        assertEquals("Use more than 6 characters", error(dialog, R.id.password_new));
        type(dialog, R.id.password_new, "secret22");
        type(dialog, R.id.password_confirm, "secret23");
        change.performClick();
        assertEquals("The passwords do not match", error(dialog, R.id.password_confirm));
        // While any check fails the dialog stays open and nothing is sent.
        assertTrue(dialog.isShowing());

        type(dialog, R.id.password_confirm, "secret22");
        change.performClick();

        AppHost.waitFor(() -> texts(profile).contains(profile.getString(R.string.password_changed)));
        String newToken = LoginManager.getUser().getAuthToken();
        // A password change gives a new token, and the user table holds exactly one row with it.
        assertNotEquals(token, newToken);
        assertEquals(1, count("user", newToken));
    }

    @Test
    public void paymentInfoGoesBackToProfileAndIsSaved() throws Exception {
        AppHost.logIn("ola@example.com", "Ola");
        ProfileActivity profile = profile();
        MaterialDialog dialog = dialogOf(profile.findViewById(R.id.payment_info));
        type(dialog, R.id.paypal, "ola@paypal.example");
        type(dialog, R.id.card_number, "4111111111111111");
        // Sixteen digits typed without spaces come back grouped in fours, and the backend later
        // stores them in that form.
        assertEquals("4111 1111 1111 1111", ((EditText) find(dialog, R.id.card_number)).getText().toString());

        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog closes without sending anything; its values are only sent with the profile's
        // save below.
        assertFalse(dialog.isShowing());
        profile.findViewById(R.id.action_save).performClick();

        AppHost.waitFor(profile::isFinishing);
        User saved = backendUser("ola@example.com");
        assertEquals("4111 1111 1111 1111", saved.getCreditCardNumber());
        assertEquals("ola@paypal.example", saved.getPaypalEmail());
    }

    @Test
    public void socialEntryUnlinksFacebook() throws Exception {
        User user = AppHost.signUp("ola@example.com", "Ola");
        AppHost.call("PUT", "/api/authentications/link/facebook.json", user.getAuthToken(), "application/json",
                "{\"uid\":\"10001\"}".getBytes(StandardCharsets.UTF_8));
        // The backend's login answer includes the Facebook link, so saving it gives the app one
        // authentication row.
        LoginManager.saveUser(RuntimeEnvironment.getApplication(), backendUser("ola@example.com"));
        assertEquals(1, count("authentication", null));
        final MapsActivity map = map();

        // For a linked user the social entry unlinks instead of starting a Facebook login.
        clickMenu(Ids.SETTING_SOCIAL);

        AppHost.waitFor(() -> texts(map).contains(map.getString(R.string.social_unlinked)));
        assertEquals(0, count("authentication", null));
        assertTrue(LoginManager.getUser().getAuthentications().isEmpty());
    }

    @Test
    public void pushSettingsAreStoredAndSent() throws Exception {
        AppHost.logIn("ola@example.com", "Ola");
        map();

        clickMenu(Ids.SETTING_PUSH);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Rows 0 and 2 checked, row 1 left unchecked.
        dialog.setSelectedIndices(new Integer[] {0, 2});
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        SharedPreferences stored = RuntimeEnvironment.getApplication()
                .getSharedPreferences("main_preferences", 0);
        assertTrue(stored.getBoolean("push_new_order_parking_place", false));
        // Each default is the opposite of the expected value, so a key that was never written
        // fails the check.
        assertFalse(stored.getBoolean("push_parking_place_ends_30min", true));
        assertTrue(stored.getBoolean("push_owner_ends_45min", false));
        // The settings reach the backend asynchronously, so the test waits for its copy to change.
        AppHost.waitFor(() -> !backendUser("ola@example.com").getSetting()
                .isProlongRentRenterNotificationPush());
    }

    @Test
    public void pushDialogShowsSwitchesOfLaterLogin() throws Exception {
        AppHost.logIn("ola@example.com", "Ola");
        // A second user is signed up with one push setting turned off at the backend.
        String token = AppHost.signUp("kari@example.com", "Kari").getAuthToken();
        AppHost.call("PUT", "/api/users/me/settings.json", token, "application/json",
                "{\"prolong_rent_renter_notification_push\":false}".getBytes(StandardCharsets.UTF_8));
        // Kari logs in after Ola in the same process.
        LoginManager.saveUser(RuntimeEnvironment.getApplication(), backendUser("kari@example.com"));
        map();

        clickMenu(Ids.SETTING_PUSH);

        // The dialog's selection comes from the user saved last, not from values left by the
        // earlier login.
        assertArrayEquals(new Integer[] {0, 2},
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getSelectedIndices());
    }

    @Test
    public void logoutForgetsUserAndOpensLanding() throws Exception {
        AppHost.logIn("ola@example.com", "Ola");
        // remember_me is set so the test can show that logout removes the key itself, not just its
        // value.
        new PreferencesManager(RuntimeEnvironment.getApplication()).rememberMe().put(true).commit();
        MapsActivity map = map();

        clickMenu(Ids.SETTING_LOGOUT);

        AppHost.waitFor(map::isFinishing);
        assertEquals(LandingActivity.class.getName(),
                shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        assertFalse(LoginManager.isAuthorized());
        assertEquals(0, count("user", null));
        // contains is checked, so a stored false would also fail.
        assertFalse(map.getSharedPreferences("main_preferences", 0).contains("remember_me"));
    }

    private MapsActivity map() {
        // setup() runs the map through create, start and resume; the controller is kept for later
        // pause and resume.
        mMap = Robolectric.buildActivity(MapsActivity.class).setup();
        return mMap.get();
    }

    /** Opens the profile from the menu, its country and currency lists loaded. */
    private ProfileActivity profile() throws Exception {
        map();
        clickMenu(Ids.SETTING_USER);
        Intent intent = shadowOf(mMap.get()).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        final Spinner currency = (Spinner) profile.findViewById(R.id.currency);
        // The currency adapter appears only once its list has loaded.
        AppHost.waitFor(() -> currency.getAdapter() != null);
        // The form requires what the stand-in's users signed up without.
        type(profile, R.id.phone_number, "+47 912 34 567");
        // Without these two fields the profile's save would not get past validation.
        type(profile, R.id.licence_plate, "EL 12345");
        return profile;
    }

    private void clickMenu(int id) {
        ((ListView) mMap.get().findViewById(R.id.settings_list)).performItemClick(null, id, id);
    }

    private static MaterialDialog dialogOf(View link) {
        link.performClick();
        ShadowLooper.idleMainLooper();
        // The dialog is shown through the main looper, so it is idled before the latest dialog is
        // taken.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The user as the backend answers a login with the stand-in's password. */
    private static User backendUser(String email) throws Exception {
        // "secret1" is the password AppHost.signUp gave every backend user.
        String json = "{\"user\":{\"email\":\"" + email + "\",\"password\":\"secret1\"}}";
        return new Gson().fromJson(AppHost.call("POST", "/api/login.json", null, "application/json",
                json.getBytes(StandardCharsets.UTF_8)), User.class);
    }

    private static int count(String table, String token) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = resolver.query(PrineRixProvider.contentUri(table), null,
                token == null ? null : "auth_token = ?", token == null ? null : new String[] {token}, null)) {
            return c.getCount();
        }
    }

    private static void type(Object window, int id, String text) {
        ((EditText) find(window, id)).setText(text);
    }

    private static String error(Object window, int id) {
        return String.valueOf(((TextView) find(window, id)).getError());
    }

    private static View find(Object window, int id) {
        // Looks in the activity's views, or else in the MaterialDialog's custom view, so type and
        // error work on both.
        return window instanceof Activity ? ((Activity) window).findViewById(id)
                : ((MaterialDialog) window).getCustomView().findViewById(id);
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }
}
