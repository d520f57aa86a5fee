/*
 * Runs push messages through the app the way GCM delivers them and checks which screen each
 * notification opens. setUp starts a fresh backend and signs up an owner and a renter. The owner
 * gets a place with a 24-hour slot, and the renter gets a two-hour order on it. Each test saves
 * the recipient as the signed-in user, then calls push. push broadcasts the message, reads the
 * single notification and returns its content intent. The test checks that intent's target and
 * data, launches that activity with it, and waits until the screen shows data the backend
 * returned.
 */
package no.prinerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import eu.inloop.easygcm.GcmHelper;

import no.prinerix.data.LoginManager;
import no.prinerix.data.PrineRixProvider;
import no.prinerix.data.entity.IssuesResponse;
import no.prinerix.data.entity.Order;
import no.prinerix.data.entity.ParkingPlace;
import no.prinerix.data.entity.user.User;
import no.prinerix.ui.CreateEditParkingPlaceActivity;
import no.prinerix.ui.LandingActivity;
import no.prinerix.ui.PlaceInfoActivity;
import no.prinerix.ui.ShowIssuesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendStub;

/** Pushes as GCM delivers them: a RECEIVE broadcast with the payload as string extras. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * Restarted in every setUp and stopped in tearDown, so no backend state carries over between
     * tests.
     */
    private BackendStub mBackend;
    private User mOwner;
    private User mRenter;
    private long mPlaceId;
    private long mOrderId;

    @Before
    public void setUp() throws Exception {
        mBackend = AppHost.startBackend();
        AppHost.bindApiSpiceService();
        mOwner = AppHost.signUp("owner@example.no", "Ola");
        mRenter = AppHost.signUp("renter@example.no", "Kari");
        ParkingPlace place = new ParkingPlace();
        place.setLatitude(59.91);
        place.setLongitude(10.75);
        place.setAddress("Storgata 1");
        place.setDailyPrice(240f);
        mPlaceId = AppHost.createPlace(mOwner.getAuthToken(), place).getId();
        // Floors the current epoch second to the hour, then adds an hour, so the slot always
        // starts at the next full hour. For example, 10000 s gives 10000 / 3600 = 2, then 2 * 3600
        // = 7200, and 7200 + 3600 = 10800.
        long start = System.currentTimeMillis() / 1000 / 3600 * 3600 + 3600;
        // The slot runs for 24 hours from start. The last argument is 20, the same rate the map
        // tests pass.
        AppHost.createSlot(mOwner.getAuthToken(), mPlaceId, start, start + 24 * 3600, 20);
        // The order JSON is built by hand with epoch seconds. It ends at start + 7200, a two-hour
        // booking inside the owner's slot.
        String json = "{\"parking_place_id\":" + mPlaceId + ",\"start_at\":" + start + ",\"end_at\":" + (start + 7200) + "}";
        // Only the order's id is kept. The issue and purchase tests use it in their backend paths
        // and push extras.
        mOrderId = new Gson().fromJson(AppHost.call("POST", "/api/orders.json", mRenter.getAuthToken(),
                "application/json", json.getBytes(StandardCharsets.UTF_8)), Order.class).getId();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void launcherKeepsTheRegistrationIdForSignUp() {
        // Clearing the stored id first means the assertions below can only pass if launching
        // LandingActivity stored it again.
        LoginManager.clearGCMRegId();
        Robolectric.buildActivity(LandingActivity.class).setup();

        Application app = RuntimeEnvironment.getApplication();
        assertFalse(GcmHelper.getRegistrationId(app).isEmpty());
        // The id kept for sign-up must equal the one GcmHelper holds, not just be non-empty.
        assertEquals(GcmHelper.getRegistrationId(app), LoginManager.getGCMRegId());
    }

    @Test
    public void renterProlongRentOpensThePlaceLoadedFromTheBackend() throws Exception {
        // The renter is saved as the signed-in user before the push arrives. Each test saves
        // whichever user the event is meant for.
        LoginManager.saveUser(RuntimeEnvironment.getApplication(), mRenter);
        Intent intent = push("RENTER_PROLONG_RENT", "parking_place_id", mPlaceId);
        assertEquals(PlaceInfoActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries the provider URI of the place row rather than the place itself. The
        // address check below therefore shows that the screen loaded it.
        assertEquals(PrineRixProvider.contentUri("parking_place", mPlaceId), intent.getData());

        Activity activity = Robolectric.buildActivity(PlaceInfoActivity.class, intent).setup().get();
        // The null check keeps the cast from failing while the address view is not yet in the
        // layout.
        AppHost.waitFor(() -> activity.findViewById(R.id.address) != null
                && "Storgata 1".equals(((TextView) activity.findViewById(R.id.address)).getText().toString()));
    }

    @Test
    public void ownerProlongRentOpensThePlacesTimeSlotsPrompt() throws Exception {
        LoginManager.saveUser(RuntimeEnvironment.getApplication(), mOwner);
        // The same place id sent as OWNER_PROLONG_RENT opens the edit screen, where the renter's
        // event opens the info screen.
        Intent intent = push("OWNER_PROLONG_RENT", "parking_place_id", mPlaceId);
        assertEquals(CreateEditParkingPlaceActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(PrineRixProvider.contentUri("parking_place", mPlaceId), intent.getData());

        Activity activity = Robolectric.buildActivity(CreateEditParkingPlaceActivity.class, intent).setup().get();
        // The place request shows a progress dialog first; the prompt follows once the layout is set.
        AppHost.waitFor(() -> activity.findViewById(R.id.location) != null);
        assertEquals("Storgata 1", ((TextView) activity.findViewById(R.id.location)).getText().toString());
        List<String> texts = new ArrayList<>();
        // Collects every visible text in the newest dialog, so the prompt is found whatever view
        // holds it.
        AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        assertTrue(texts.contains(activity.getString(R.string.checking_timeslots_edit_dialog)));
    }

    @Test
    public void issueAnsweredOpensTheIssueLoadedFromTheBackend() throws Exception {
        LoginManager.saveUser(RuntimeEnvironment.getApplication(), mRenter);
        // Form body for payment_info[identifier]=T1, with the brackets percent-encoded. The order
        // is purchased before an issue is filed against it.
        AppHost.call("PUT", "/api/orders/" + mOrderId + "/purchase.json", mRenter.getAuthToken(),
                "application/x-www-form-urlencoded", "payment_info%5Bidentifier%5D=T1".getBytes(StandardCharsets.UTF_8));
        long issueId = new Gson().fromJson(AppHost.call("POST", "/api/orders/" + mOrderId + "/issues.json",
                mRenter.getAuthToken(), "application/x-www-form-urlencoded",
                "issue%5Bdescription%5D=A+car+in+my+place".getBytes(StandardCharsets.UTF_8)), IssuesResponse.class).getId();
        // The owner accepts the issue. This PUT sends neither a content type nor a body.
        AppHost.call("PUT", "/api/issues/" + issueId + "/accept.json", mOwner.getAuthToken(), null, null);
        // The push carries only the issue id. The description checked below must therefore come
        // from the backend.
        Intent intent = push("ISSUE_ACCEPTED", "issue_id", issueId);
        assertEquals(ShowIssuesActivity.class.getName(), intent.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(ShowIssuesActivity.class, intent).setup().get();
        AppHost.waitFor(() -> "A car in my place".equals(
                ((TextView) activity.findViewById(R.id.textViewDetail)).getText().toString()));
        // The title is formatted from the issue id, so it also confirms which issue was loaded.
        assertEquals(activity.getString(R.string.issues_place_issue_number, issueId), activity.getTitle().toString());
    }

    @Test
    public void purchaseOpensTheOrderLoadedFromTheBackend() throws Exception {
        LoginManager.saveUser(RuntimeEnvironment.getApplication(), mOwner);
        // Pushed to the owner with an order id. It opens the same info screen as the prolong
        // event, but through an orders URI.
        Intent intent = push("PARKING_PLACE_PURCHASE", "order_id", mOrderId);
        assertEquals(PlaceInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(PrineRixProvider.contentUri("orders", mOrderId), intent.getData());

        Activity activity = Robolectric.buildActivity(PlaceInfoActivity.class, intent).setup().get();
        // The address shown is the place the order was made for, so the order had to be resolved
        // to its place.
        AppHost.waitFor(() -> activity.findViewById(R.id.address) != null
                && "Storgata 1".equals(((TextView) activity.findViewById(R.id.address)).getText().toString()));
    }

    /** Pushes one event with an id, as a GCM message, and answers the intent its notification opens. */
    private static Intent push(String event, String idKey, long id) {
        Context app = RuntimeEnvironment.getApplication();
        // The category is the app's package, which is how the RECEIVE broadcast reaches this app's
        // receiver. The id goes in as a string, because every GCM payload field arrives as a
        // string extra.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName())
                .putExtra("from", "123456789")
                .putExtra("collapse_key", "do_not_collapse")
                .putExtra("event", event)
                .putExtra("message", "A message about " + event)
                .putExtra(idKey, String.valueOf(id));
        app.sendBroadcast(message);
        // Idling the main looper lets the queued broadcast and everything it posts run before the
        // notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Each test pushes once on a fresh application, so exactly one notification is expected.
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        // The message text becomes the notification's content text unchanged.
        assertEquals("A message about " + event, shadowOf(notification).getContentText().toString());
        // The PendingIntent is not sent; its saved intent is returned so the caller can check it
        // and launch it.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }
}
