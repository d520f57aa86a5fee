package no.prinerix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.SubMenu;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.prinerix.AppHost;
import no.prinerix.R;
import no.prinerix.data.LoginManager;
import no.prinerix.data.PrineRixProvider;
import no.prinerix.data.entity.Order;
import no.prinerix.data.entity.ParkingPlace;
import no.prinerix.data.entity.user.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class PlaceInfoActivityTest {

    private BackendStub mBackend;
    private User mOwner;
    private ParkingPlace mPlace;
    private long mNow = System.currentTimeMillis() / 1000;

    @Before
    public void setUp() throws Exception {
        mBackend = AppHost.startBackend();
        AppHost.bindApiSpiceService();
        mOwner = AppHost.signUp("owner@example.com", "Ola");
        ParkingPlace place = new ParkingPlace();
        place.setLatitude(59.91);
        place.setLongitude(10.75);
        place.setAddress("Karl Johans gate 1");
        place.setDetails("Behind the gate");
        place.setWidthInM(2.5f);
        place.setLengthInM(5f);
        place.setDailyPrice(240f);
        mPlace = AppHost.createPlace(mOwner.getAuthToken(), place);
        AppHost.createSlot(mOwner.getAuthToken(), mPlace.getId(), mNow - 3600, mNow + 6 * 3600, 20f);
        AppHost.logIn("renter@example.com", "Kari");
        // A share target, as a chat app on the device would offer.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.chat";
        target.activityInfo.name = "com.example.chat.Share";
        target.activityInfo.applicationInfo = RuntimeEnvironment.getApplication().getApplicationInfo();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void mapOpensPlaceAndBookFreeWindowAsksForProvider() throws Exception {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        final GoogleMap map = ((SupportMapFragment) maps.getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap();
        AppHost.waitFor(() -> map.getMarkers().size() == 1);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(59.9);
        here.setLongitude(10.75);
        shadowOf((LocationManager) maps.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        AppHost.waitFor(() -> map.getMyLocation() != null);
        map.performMarkerClick(map.getMarkers().get(0));
        maps.findViewById(R.id.parkingplace_detail).performClick();
        PlaceInfoActivity activity = open(shadowOf(maps).getNextStartedActivity());

        List<String> texts = texts(activity);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Karl Johans gate 1",
                "10.00 NOK", "5.00 m", "2.50 m", "1.1 km", "Ola Hansen\nOwner", "Behind the gate", "Book")));
        String windowStart = text(activity, R.id.map_time_start);
        activity.findViewById(R.id.place_book).performClick();
        MaterialDialog providers = waitForDialog();

        assertEquals("Pay now", text(activity, R.id.place_book));
        assertEquals("Booked", text(activity, R.id.place_booked_status));
        assertFalse(activity.findViewById(R.id.map_time_start).isEnabled());
        assertEquals("PayPal", providers.getListView().getAdapter().getItem(0).toString());
        assertEquals("DIBS", providers.getListView().getAdapter().getItem(1).toString());
        Order[] orders = orders();
        assertEquals(1, orders.length);
        assertEquals(10f, orders[0].getAmount(), 0.001);
        assertEquals(windowStart, new SimpleDateFormat("h:mm a", Locale.getDefault())
                .format(new Date(orders[0].getStartAt() * 1000)));
    }

    @Test
    public void paypalCancelledOrFailedShowsErrorAndPurchasesNothing() throws Exception {
        PlaceInfoActivity activity = bookAndChoose(0);
        IntentForResult paypal = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), paypal.intent.getComponent().getClassName());
        PayPalPayment payment = paypal.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        assertEquals("10", payment.toJSONObject().getString("amount"));

        shadowOf(activity).receiveResult(paypal.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.error_payment_canceled), bar(activity));

        activity.findViewById(R.id.place_book).performClick();
        clickItem(waitForDialog(), 0);
        paypal = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(paypal.intent, PaymentActivity.RESULT_EXTRAS_INVALID, null);
        assertEquals(activity.getString(R.string.error_payment_error), bar(activity));
        assertUnpaid(activity);
    }

    @Test
    public void dibsCancelledShowsErrorAndPurchasesNothing() throws Exception {
        PlaceInfoActivity activity = bookAndChoose(1);
        IntentForResult dibs = shadowOf(activity).getNextStartedActivityForResult();
        DibsPaymentActivity window = Robolectric.buildActivity(DibsPaymentActivity.class, dibs.intent)
                .setup().get();
        AppHost.waitFor(() -> window.findViewById(android.R.id.progress).getVisibility() == View.GONE);
        clickText(window, "Pay");
        assertTrue(window.isFinishing());

        shadowOf(activity).receiveResult(dibs.intent, shadowOf(window).getResultCode(),
                shadowOf(window).getResultIntent());
        assertEquals(activity.getString(R.string.payment_canceled), bar(activity));
        assertUnpaid(activity);
    }

    @Test
    public void paidAnswerPurchasesWithSavedProofAndSwitchesToPaidMode() throws Exception {
        final PlaceInfoActivity activity = bookAndChoose(0);
        IntentForResult paypal = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(paypal.intent, Activity.RESULT_OK, paid(paypal, "PAY-42"));

        // The proof is kept before the purchase is confirmed (whose answer waits on the main
        // looper), and dropped once it is.
        for (long end = System.currentTimeMillis() + 5000; proofs().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertEquals("PAY-42", proofs());
        AppHost.waitFor(() -> orders()[0].getPurchasedAt() > 0);
        AppHost.waitFor(() -> proofs().isEmpty());
        assertEquals(activity.getString(R.string.payment_received), bar(activity));
        assertEquals(activity.getString(R.string.send_issue), text(activity, R.id.place_book));
        assertEquals(View.GONE, activity.findViewById(R.id.place_book_another_person_switch).getVisibility());
        assertEquals(activity.getString(R.string.share_booking) + " "
                + PlaceInfoActivity.getGooglePlayAddress(activity), share(activity));
    }

    @Test
    public void windowTakenMeanwhileIsRefused() throws Exception {
        PlaceInfoActivity activity = open(placeIntent(mNow + 3600, mNow + 7200));
        User other = AppHost.signUp("other@example.com", "Per");
        book(other.getAuthToken(), mNow + 3000, mNow + 5400);

        activity.findViewById(R.id.place_book).performClick();
        AppHost.waitFor(() -> bar(activity) != null);

        assertEquals("The parking place is not free for this time", bar(activity));
        assertEquals("Book", text(activity, R.id.place_book));
        assertEquals(0, orders().length);
    }

    @Test
    public void windowOutsideEverySlotMovesToFirstSlotWithRoom() throws Exception {
        // The only slot ends in 6 hours.
        PlaceInfoActivity activity = open(placeIntent(mNow + 7 * 3600, mNow + 8 * 3600));
        assertEquals(activity.getString(R.string.checking_timeslots_autocomplete), bar(activity));

        activity.findViewById(R.id.place_book).performClick();
        waitForDialog();
        Order order = orders()[0];
        assertTrue(order.getStartAt() >= mNow && order.getStartAt() <= mNow + 16 * 60);
        assertEquals(1800, order.getEndAt() - order.getStartAt());
    }

    @Test
    public void proofLeftUnconfirmedIsOfferedAgainOnTheMap() throws Exception {
        PlaceInfoActivity activity = bookAndChoose(0);
        IntentForResult paypal = shadowOf(activity).getNextStartedActivityForResult();
        // The session ends before the paid answer comes back, so the purchase is refused.
        String token = new Gson().fromJson(AppHost.call("PUT", "/api/users/change_password.json?"
                + "user%5Bcurrent_password%5D=secret1&user%5Bpassword%5D=secret2",
                LoginManager.getUser().getAuthToken(), null, null), User.class).getAuthToken();
        shadowOf(activity).receiveResult(paypal.intent, Activity.RESULT_OK, paid(paypal, "PAY-7"));
        AppHost.waitFor(() -> bar(activity) != null);
        assertEquals("PAY-7", proofs());
        assertEquals(0, orders(token)[0].getPurchasedAt());

        User user = LoginManager.getUser();
        user.setAuthToken(token);
        LoginManager.saveUser(RuntimeEnvironment.getApplication(), user);
        Robolectric.buildActivity(MapsActivity.class).setup();
        MaterialDialog offer = waitForDialog();
        assertEquals(activity.getString(R.string.payment_continue), offer.getContentView().getText().toString());
        offer.getActionButton(DialogAction.POSITIVE).performClick();

        AppHost.waitFor(() -> proofs().isEmpty());
        assertTrue(orders()[0].getPurchasedAt() > 0);
    }

    @Test
    public void bookingForAnotherPersonSendsPlateAndPhone() throws Exception {
        PlaceInfoActivity activity = open(placeIntent(mNow + 3600, mNow + 5400));
        ((CompoundButton) activity.findViewById(R.id.place_book_another_person_switch)).setChecked(true);
        ((TextView) activity.findViewById(R.id.licence_plate)).setText("EL 12345");
        ((TextView) activity.findViewById(R.id.phone_number)).setText("+4790000000");

        activity.findViewById(R.id.place_book).performClick();
        waitForDialog();

        JsonObject order = new JsonParser().parse(AppHost.call("GET", "/api/users/me/orders.json",
                LoginManager.getUser().getAuthToken(), null, null)).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("EL 12345", order.get("license_plate").getAsString());
        assertEquals("+4790000000", order.get("phone").getAsString());
    }

    @Test
    public void orderOpenedByUriShowsAsNonBooking() throws Exception {
        Order order = book(LoginManager.getUser().getAuthToken(), mNow + 3600, mNow + 7200);
        AppHost.call("PUT", "/api/orders/" + order.getId() + "/purchase.json?payment_info%5Bidentifier%5D=P1",
                LoginManager.getUser().getAuthToken(), null, null);
        LoginManager.saveUser(RuntimeEnvironment.getApplication(), mOwner);

        PlaceInfoActivity activity = open(PlaceInfoActivity.getNewOrderStartIntent(
                RuntimeEnvironment.getApplication(), order.getId()));

        assertEquals(View.GONE, activity.findViewById(R.id.place_book).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.name).getVisibility());
        assertEquals("Booked", text(activity, R.id.place_booked_status));
        assertEquals(activity.getString(R.string.share_owner) + " "
                + PlaceInfoActivity.getGooglePlayAddress(activity), share(activity));
    }

    // ---- helpers

    private Intent placeIntent(long start, long end) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlaceInfoActivity.start(host, mPlace, start * 1000, end * 1000);
        Intent intent = shadowOf(host).getNextStartedActivity();
        shadowOf(host).clearNextStartedActivities();
        return intent;
    }

    /** Books the window at the stand-in as the user of the token. */
    private Order book(String token, long start, long end) throws Exception {
        return new Gson().fromJson(AppHost.call("POST", "/api/orders.json", token, "application/json",
                ("{\"parking_place_id\":" + mPlace.getId() + ",\"start_at\":" + start + ",\"end_at\":" + end + "}")
                        .getBytes(StandardCharsets.UTF_8)), Order.class);
    }

    private static PlaceInfoActivity open(Intent intent) throws Exception {
        final PlaceInfoActivity activity = Robolectric.buildActivity(PlaceInfoActivity.class, intent)
                .setup().get();
        AppHost.waitFor(() -> activity.findViewById(R.id.timeslots_progress) != null
                && activity.findViewById(R.id.timeslots_progress).getVisibility() != View.VISIBLE);
        return activity;
    }

    private PlaceInfoActivity bookAndChoose(int provider) throws Exception {
        PlaceInfoActivity activity = open(placeIntent(mNow + 3600, mNow + 5400));
        activity.findViewById(R.id.place_book).performClick();
        clickItem(waitForDialog(), provider);
        return activity;
    }

    /** A paid PayPal answer; only test code hands one back. */
    private static Intent paid(IntentForResult paypal, String paymentId) throws Exception {
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(
                String.class, String.class, String.class, String.class, String.class);
        proof.setAccessible(true);
        Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(
                String.class, PayPalPayment.class, ProofOfPayment.class);
        confirmation.setAccessible(true);
        return new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirmation.newInstance("live",
                paypal.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT),
                proof.newInstance("approved", paymentId, "2026-01-01T10:00:00Z", "sale", "T-1")));
    }

    private void assertUnpaid(PlaceInfoActivity activity) throws Exception {
        assertEquals(0, orders()[0].getPurchasedAt());
        assertEquals("", proofs());
        assertEquals("Pay now", text(activity, R.id.place_book));
    }

    private static MaterialDialog waitForDialog() throws Exception {
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickItem(MaterialDialog dialog, int position) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static Order[] orders() throws Exception {
        return orders(LoginManager.getUser().getAuthToken());
    }

    private static Order[] orders(String token) throws Exception {
        return new Gson().fromJson(AppHost.call("GET", "/api/users/me/orders.json", token, null, null), Order[].class);
    }

    /** The saved proofs of payment, comma-separated. */
    private static String proofs() {
        StringBuilder out = new StringBuilder();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                PrineRixProvider.contentUri("proof_of_payment"), null, null, null, null)) {
            while (c.moveToNext()) {
                out.append(out.length() > 0 ? "," : "").append(c.getString(c.getColumnIndex("proof_of_payment")));
            }
        }
        return out.toString();
    }

    /** The text a share target receives when picked from the share menu. */
    private static String share(PlaceInfoActivity activity) {
        Toolbar bar = (Toolbar) activity.getWindow().getDecorView().findViewById(R.id.action_bar);
        ShareActionProvider provider = (ShareActionProvider) MenuItemCompat.getActionProvider(
                bar.getMenu().findItem(R.id.menu_item_share));
        SubMenu targets = bar.getMenu().addSubMenu("targets");
        provider.onPrepareSubMenu(targets);
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String bar(Activity activity) {
        View bar = activity.findViewById(android.R.id.content).findViewWithTag("com.kenny.snackbar.SnackBar");
        return bar == null ? null : ((TextView) bar).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }
}
