/*
 * Robolectric tests drive the place screen, both payment flows and the issue screens against a
 * backend that AppHost starts for each test. setUp has an owner post a place with a photo and one
 * priced slot around the current time, and then logs in a renter, who is the current user unless a
 * test saves another one through LoginManager. Tests open screens through the activities' own
 * static start helpers. They then check the views, the backend's orders and issues, and the proofs
 * of payment saved in the local content provider. Times are in seconds, as the backend takes them,
 * while PlaceInfoActivity.start takes milliseconds.
 */
package no.prinerix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.prinerix.AppHost;
import no.prinerix.R;
import no.prinerix.data.LoginManager;
import no.prinerix.data.PrineRixProvider;
import no.prinerix.data.entity.IssuesResponse;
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

import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedString;

import stubs.backend.BackendStub;

/** Place info, booking and payment, then reporting and answering issues. */
@RunWith(RobolectricTestRunner.class)
public class PlaceInfoActivityTest {

    /**
     * Started in setUp and stopped in tearDown, so each test works against its own backend.
     */
    private BackendStub mBackend;
    /**
     * Its token creates the place and the slot, reads issues at the backend and answers them.
     */
    private User mOwner;
    /**
     * Its token books and pays in the helpers, whoever is logged in at the time.
     */
    private User mRenter;
    /**
     * Parsed from the backend's answer, so its id is the one the server assigned.
     */
    private ParkingPlace mPlace;
    /**
     * Seconds since the epoch, taken when the test instance is built; JUnit builds one instance
     * per test, so each test measures its windows from its own start. For example, mNow + 3600 is
     * one hour ahead.
     */
    private final long mNow = System.currentTimeMillis() / 1000;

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
        // With a photo (a 2x1 PNG), sent in the app's own form.
        File photo = File.createTempFile("place", ".png");
        Files.write(photo.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAIAAAB7QOjdAAAADUlEQVR4nGMwTjsDRAAImALLCfIhywAAAABJRU5ErkJggg=="));
        // The form is written out to bytes so that AppHost.call can post it raw, with the form's
        // own mime type, which carries the boundary.
        MultipartTypedOutput form = place.prepareTypedOutput(photo);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        form.writeTo(body);
        mPlace = new Gson().fromJson(AppHost.call("POST", "/api/parking_places.json", mOwner.getAuthToken(),
                form.mimeType(), body.toByteArray()), ParkingPlace.class);
        // The slot runs from one hour ago to six hours ahead. Windows inside that range can be
        // booked, and the tests expect a 1800-second window to cost 10.
        AppHost.createSlot(mOwner.getAuthToken(), mPlace.getId(), mNow - 3600, mNow + 6 * 3600, 20f);
        // The renter logs in after the owner's calls, which leaves the renter as the current user.
        mRenter = AppHost.logIn("renter@example.com", "Kari");
        // A share target, as a chat app on the device offers one.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.chat";
        target.activityInfo.name = "com.example.chat.Share";
        // The target is given the app's own application info, so the resolved target has one to
        // use.
        target.activityInfo.applicationInfo = RuntimeEnvironment.getApplication().getApplicationInfo();
        // It is registered for plain-text ACTION_SEND, so the share submenu built in share() has
        // this target at index 0.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    // ---- place info, booking, payment

    @Test
    public void mapOpensPlaceAndBookingFreeWindowAsksForProvider() throws Exception {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        final GoogleMap map = ((SupportMapFragment) maps.getSupportFragmentManager()
                .findFragmentById(R.id.map)).getMap();
        // Waits until the one posted place shows as a marker.
        AppHost.waitFor(() -> map.getMarkers().size() == 1);
        // The position is 0.01 degrees of latitude south of the place at 59.91. That is about 1.1
        // km, the distance the place screen is expected to show.
        shadowOf((LocationManager) maps.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(
                location(59.9, 10.75));
        AppHost.waitFor(() -> map.getMyLocation() != null);
        // A marker click shows the detail view, and clicking that view starts PlaceInfoActivity.
        // The start is captured from the map's shadow and opened with open().
        map.performMarkerClick(map.getMarkers().get(0));
        maps.findViewById(R.id.parkingplace_detail).performClick();
        PlaceInfoActivity activity = open(shadowOf(maps).getNextStartedActivity());

        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(activity.getWindow().getDecorView(), texts);
        // The texts are passed as the failure message, so a miss prints everything that was
        // visible. The sizes match the place's 5 m length and 2.5 m width.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Karl Johans gate 1", "10.00 NOK",
                "5.00 m", "2.50 m", "1.1 km", "Ola Hansen\nOwner", "Behind the gate", "Book")));
        // Waits for the photo posted in setUp to load into the image view.
        AppHost.waitFor(() -> ((ImageView) activity.findViewById(R.id.image)).getDrawable() != null);
        // The start time shown before booking, compared with the stored order at the end.
        String windowStart = text(activity, R.id.map_time_start);
        activity.findViewById(R.id.place_book).performClick();
        // Clicking Book creates the order at once and then asks for a payment provider, so the
        // provider dialog follows the booking.
        ListView providers = dialog().getListView();

        assertEquals("Pay now", text(activity, R.id.place_book));
        assertEquals("Booked", text(activity, R.id.place_booked_status));
        assertFalse(activity.findViewById(R.id.map_time_start).isEnabled());
        assertEquals("PayPal", providers.getAdapter().getItem(0).toString());
        assertEquals("DIBS", providers.getAdapter().getItem(1).toString());
        Order[] orders = orders();
        assertEquals(1, orders.length);
        assertEquals(10f, orders[0].getAmount(), 0.001);
        // getStartAt is in seconds and is multiplied by 1000 for Date. It is formatted with the
        // same pattern and default locale as the screen, so the two strings can match.
        assertEquals(windowStart, new SimpleDateFormat("h:mm a", Locale.getDefault())
                .format(new Date(orders[0].getStartAt() * 1000)));
    }

    @Test
    public void paypalCancelledOrFailedShowsErrorAndPurchasesNothing() throws Exception {
        // Provider 0 starts PayPal's PaymentActivity for a result.
        PlaceInfoActivity activity = bookAndChoose(0);
        IntentForResult paypal = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), paypal.intent.getComponent().getClassName());
        PayPalPayment payment = paypal.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT);
        // The half-hour window from bookAndChoose costs 10.
        assertEquals("10", payment.toJSONObject().getString("amount"));

        // Robolectric does not return results on its own, so each outcome is handed to the
        // activity here.
        shadowOf(activity).receiveResult(paypal.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.error_payment_canceled), bar(activity));

        // The booking is still there, so Book reopens the provider chooser rather than booking
        // again.
        activity.findViewById(R.id.place_book).performClick();
        clickItem(dialog(), 0);
        paypal = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(paypal.intent, PaymentActivity.RESULT_EXTRAS_INVALID, null);
        assertEquals(activity.getString(R.string.error_payment_error), bar(activity));
        assertUnpaid(activity);
    }

    @Test
    public void dibsCancelledShowsErrorAndPurchasesNothing() throws Exception {
        // Provider 1 starts DibsPaymentActivity for a result, with the intent captured here.
        PlaceInfoActivity activity = bookAndChoose(1);
        IntentForResult dibs = shadowOf(activity).getNextStartedActivityForResult();
        DibsPaymentActivity window = Robolectric.buildActivity(DibsPaymentActivity.class, dibs.intent)
                .setup().get();
        // The pay button is only looked for once the window's progress view is gone.
        AppHost.waitFor(() -> window.findViewById(android.R.id.progress).getVisibility() == View.GONE);
        ArrayList<View> pay = new ArrayList<>();
        // The button is found by its visible text "Pay".
        window.getWindow().getDecorView().findViewsWithText(pay, "Pay", View.FIND_VIEWS_WITH_TEXT);
        pay.get(0).performClick();
        assertTrue(window.isFinishing());

        // The window's own result code and intent are forwarded, so the place screen handles
        // exactly what the window set. The test expects that to be the cancelled message.
        shadowOf(activity).receiveResult(dibs.intent, shadowOf(window).getResultCode(),
                shadowOf(window).getResultIntent());
        assertEquals(activity.getString(R.string.payment_canceled), bar(activity));
        assertUnpaid(activity);
    }

    @Test
    public void paidAnswerPurchasesWithSavedProofAndSwitchesToPaidMode() throws Exception {
        PlaceInfoActivity activity = bookAndChoose(0);
        IntentForResult paypal = shadowOf(activity).getNextStartedActivityForResult();
        // paid() builds a confirmation that carries the payment id PAY-42.
        shadowOf(activity).receiveResult(paypal.intent, Activity.RESULT_OK, paid(paypal, "PAY-42"));

        // The proof is saved before the confirmation, whose answer waits on the main looper.
        for (long end = System.currentTimeMillis() + 5000; proofs().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // With exactly one saved proof, the joined string is just its id, with no comma.
        assertEquals("PAY-42", proofs());
        AppHost.waitFor(() -> orders()[0].getPurchasedAt() > 0);
        AppHost.waitFor(() -> proofs().isEmpty());
        assertEquals(activity.getString(R.string.payment_received), bar(activity));
        // In paid mode the book button turns into the send-issue button.
        assertEquals(activity.getString(R.string.send_issue), text(activity, R.id.place_book));
        assertEquals(View.GONE, activity.findViewById(R.id.place_book_another_person_switch).getVisibility());
        assertEquals(activity.getString(R.string.share_booking) + " "
                + PlaceInfoActivity.getGooglePlayAddress(activity), share(activity));
    }

    @Test
    public void proofLeftUnconfirmedIsOfferedAgainOnTheMap() throws Exception {
        PlaceInfoActivity activity = bookAndChoose(0);
        IntentForResult paypal = shadowOf(activity).getNextStartedActivityForResult();
        // The session ends before the paid answer comes back, so the purchase is refused.
        String token = new Gson().fromJson(AppHost.call("PUT", "/api/users/change_password.json?"
                + "user%5Bcurrent_password%5D=secret1&user%5Bpassword%5D=secret2",
                mRenter.getAuthToken(), null, null), User.class).getAuthToken();
        // The paid answer arrives while the saved user still holds the old token, and the existing
        // comment says the purchase is refused. The proof PAY-7 must stay saved for a later retry.
        shadowOf(activity).receiveResult(paypal.intent, Activity.RESULT_OK, paid(paypal, "PAY-7"));
        AppHost.waitFor(() -> bar(activity) != null);
        assertEquals("PAY-7", proofs());

        // Only now is the new token saved as the current user's, so the retry from the map can use
        // it.
        mRenter.setAuthToken(token);
        LoginManager.saveUser(RuntimeEnvironment.getApplication(), mRenter);
        // The purchase is still missing before the map is opened.
        assertEquals(0, orders()[0].getPurchasedAt());
        // A fresh map screen finds the leftover proof and offers to continue the payment.
        // Confirming it should purchase the order and delete the proof.
        Robolectric.buildActivity(MapsActivity.class).setup();
        MaterialDialog offer = dialog();
        assertEquals(activity.getString(R.string.payment_continue), offer.getContentView().getText().toString());
        offer.getActionButton(DialogAction.POSITIVE).performClick();

        AppHost.waitFor(() -> proofs().isEmpty());
        assertTrue(orders()[0].getPurchasedAt() > 0);
    }

    @Test
    public void windowTakenMeanwhileIsRefused() throws Exception {
        // The window runs from one hour to two hours ahead.
        PlaceInfoActivity activity = open(placeIntent(mNow + 3600, mNow + 7200));
        // Another user books from mNow + 3000 to mNow + 5400. That overlaps the screen's window,
        // since 3000 < 7200 and 5400 > 3600.
        book(AppHost.signUp("other@example.com", "Per").getAuthToken(), mNow + 3000, mNow + 5400);

        activity.findViewById(R.id.place_book).performClick();
        AppHost.waitFor(() -> bar(activity) != null);

        assertEquals("The parking place is not free for this time", bar(activity));
        assertEquals("Book", text(activity, R.id.place_book));
        // orders() asks for the renter's orders, so a refused booking leaves the renter with none.
        assertEquals(0, orders().length);
    }

    @Test
    public void ordersSavedInOneBatchReferToTheirOwnPlaces() throws Exception {
        // Both orders are the renter's and point at the same place at the backend.
        Order first = book(mRenter.getAuthToken(), mNow + 3600, mNow + 7200);
        Order second = book(mRenter.getAuthToken(), mNow + 9000, mNow + 10800);
        // Only the local copy of the second order gets another place id. The backend never sees
        // it.
        second.getParkingPlace().setId(mPlace.getId() + 1);
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // saveWithChild adds rows for the order and its place to the shared batch. Both orders go
        // into one batch, applied to the provider authority in one call.
        first.saveWithChild(batch, mRenter.getId());
        second.saveWithChild(batch, mRenter.getId());
        RuntimeEnvironment.getApplication().getContentResolver().applyBatch("no.prinerix.provider", batch);

        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                PrineRixProvider.contentUri("orders", second.getId()), new String[] {"parking_place_id"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(mPlace.getId() + 1, c.getLong(0));
        }
    }

    @Test
    public void windowOutsideEverySlotMovesToFirstSlotWithRoom() throws Exception {
        // The only slot ends in 6 hours.
        PlaceInfoActivity activity = open(placeIntent(mNow + 7 * 3600, mNow + 8 * 3600));
        // The window from seven to eight hours ahead lies past the slot's end at six hours, and
        // the screen reports that it completes the window automatically.
        assertEquals(activity.getString(R.string.checking_timeslots_autocomplete), bar(activity));

        activity.findViewById(R.id.place_book).performClick();
        dialog();
        Order order = orders()[0];
        // The order is expected to start no earlier than mNow and no later than 16 minutes (960 s)
        // after it, with a length of 1800 s.
        assertTrue(order.getStartAt() >= mNow && order.getStartAt() <= mNow + 16 * 60);
        assertEquals(1800, order.getEndAt() - order.getStartAt());
    }

    @Test
    public void orderOpenedByUriShowsAsNonBooking() throws Exception {
        // The paid order is made straight at the backend, so no payment screen is involved.
        Order order = pay(book(mRenter.getAuthToken(), mNow + 3600, mNow + 7200));
        // The owner becomes the current user, so the order opens as someone else's booking.
        LoginManager.saveUser(RuntimeEnvironment.getApplication(), mOwner);

        PlaceInfoActivity activity = open(PlaceInfoActivity.getNewOrderStartIntent(
                RuntimeEnvironment.getApplication(), order.getId()));

        assertEquals(View.GONE, activity.findViewById(R.id.place_book).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.name).getVisibility());
        assertEquals("Booked", text(activity, R.id.place_booked_status));
        assertEquals(activity.getString(R.string.share_owner) + " "
                + PlaceInfoActivity.getGooglePlayAddress(activity), share(activity));

        // recreated after a rotation while the order was still loading: no screen was saved
        PlaceInfoActivity recreated = Robolectric.buildActivity(PlaceInfoActivity.class, activity.getIntent())
                .setup(new Bundle()).get();
        // The order loads again after the recreate, so the test waits for the status view to exist
        // before reading it.
        AppHost.waitFor(() -> recreated.findViewById(R.id.place_booked_status) != null);
        assertEquals("Booked", text(recreated, R.id.place_booked_status));
    }

    // ---- issues

    @Test
    public void reportDuringBookedTimeWithGpsTurnedOnFromThePrompt() throws Exception {
        // The order runs from ten minutes ago to fifty minutes ahead, so now falls inside the
        // booked time.
        Order order = pay(book(mRenter.getAuthToken(), mNow - 600, mNow + 3000));
        PlaceInfoActivity place = placeScreen(order, true);
        LocationManager locations = (LocationManager) place.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off before the report starts, so the form shows the location prompt.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        place.findViewById(R.id.place_book).performClick();
        // On a paid order inside its booked time, the book button starts PlaceIssueActivity for a
        // result.
        IntentForResult report = shadowOf(place).getNextStartedActivityForResult();
        final PlaceIssueActivity form = Robolectric.buildActivity(PlaceIssueActivity.class, report.intent)
                .setup().get();

        // GPS is off: the prompt opens the location settings, the user turns GPS on and comes back.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        IntentForResult settings = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // GPS is enabled before the result comes back, so the form can find it on when it resumes.
        shadowOf(form).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // The location fix is what enables the send button.
        shadowOf(locations).simulateLocation(location(59.9, 10.7));
        AppHost.waitFor(() -> form.findViewById(R.id.btn_send_report).isEnabled());
        assertEquals(View.GONE, form.findViewById(R.id.textViewAlert).getVisibility());

        form.findViewById(R.id.issue_take_picture).performClick();
        // Item 1 of the picture chooser picks from the gallery, which is started for a result.
        clickItem(dialog(), 1);
        IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
        // The gallery holds one picture.
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.Media.DISPLAY_NAME, "car.jpg");
        // The inserted media row gets a file path from the provider, and the picture bytes are
        // written to that path.
        Uri picked = form.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
        try (Cursor c = form.getContentResolver().query(picked, null, null, null, null)) {
            c.moveToFirst();
            File photo = new File(c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA)));
            // The parent folders may not exist yet, and Files.write does not create them.
            photo.getParentFile().mkdirs();
            Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // Only the picked row's uri is returned, as a gallery does.
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ((TextView) form.findViewById(R.id.edit_text_description)).setText("A car is in my place");
        ((TextView) form.findViewById(R.id.edit_text_license_plate)).setText("AB 12345");
        form.findViewById(R.id.btn_send_report).performClick();
        // The form finishes once the report has been sent.
        AppHost.waitFor(form::isFinishing);

        // The renter's order is read back from the backend, and its first issue is the one just
        // sent.
        IssuesResponse issue = orders()[0].getIssues().get(0);
        assertEquals("new", issue.getState());
        assertEquals("A car is in my place", issue.getDescription());
        assertEquals("AB 12345", issue.getLicensePlate());
        assertEquals(59.9, issue.getLatitude(), 1e-9);
        assertNotNull(issue.getPhoto().getOriginal());
        // The report's result reaches the place screen, which is then expected to list the issue.
        shadowOf(place).receiveResult(report.intent, Activity.RESULT_CANCELED, null);
        AppHost.waitFor(() -> ((ViewGroup) place.findViewById(R.id.issues)).getChildCount() == 1);
        assertEquals("new", text(place, R.id.statusIssue));
    }

    @Test
    public void emptyDescriptionShowsTheErrorAndSendsNothing() throws Exception {
        Order order = pay(book(mRenter.getAuthToken(), mNow - 600, mNow + 3000));
        // The form is opened straight with the order id, without the place screen.
        final PlaceIssueActivity form = Robolectric.buildActivity(PlaceIssueActivity.class,
                new Intent().putExtra(PlaceIssueActivity.ORDER_ID, order.getId())).setup().get();
        shadowOf((LocationManager) form.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(
                location(59.9, 10.7));
        // The send button waits for a location fix, so one is given before clicking.
        AppHost.waitFor(() -> form.findViewById(R.id.btn_send_report).isEnabled());

        form.findViewById(R.id.btn_send_report).performClick();
        // A short sleep gives a send that should not happen time to reach the backend, so the zero
        // count below means something.
        Thread.sleep(200);

        assertEquals(form.getString(R.string.issues_place_description_is_required),
                ((MaterialEditText) form.findViewById(R.id.edit_text_description)).getError());
        assertFalse(form.isFinishing());
        assertEquals(0, orders()[0].getIssues().size());
    }

    @Test
    public void reportOutsideBookedTimeShowsTheError() throws Exception {
        // The order starts in an hour, so now is before the booked time.
        PlaceInfoActivity place = placeScreen(pay(book(mRenter.getAuthToken(), mNow + 3600, mNow + 7200)), true);

        place.findViewById(R.id.place_book).performClick();

        assertEquals(place.getString(R.string.issues_place_send_report_when_booked_time), bar(place));
        // No report form was started.
        assertNull(shadowOf(place).getNextStartedActivityForResult());
    }

    @Test
    public void renterViewsTheAnsweredIssueFromThePlaceScreen() throws Exception {
        Order order = pay(book(mRenter.getAuthToken(), mNow - 600, mNow + 3000));
        // The renter reports an issue through the backend.
        long issueId = issue(order);
        // The owner rejects it with an answer before the renter opens anything.
        AppHost.call("PUT", "/api/issues/" + issueId + "/reject.json?issue%5Banswer%5D=It+is+mine",
                mOwner.getAuthToken(), null, null);

        ShowIssuesActivity screen = openIssueFromList(placeScreen(order, true));

        assertEquals("rejected", text(screen, R.id.textViewStatus));
        assertEquals("Someone parks here", text(screen, R.id.textViewDetail));
        assertEquals("It is mine", text(screen, R.id.textViewAnswer));
        // The issue was sent without a photo, so the no-picture view shows. The renter gets no
        // accept or reject buttons.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_picture_view).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.button_view).getVisibility());
    }

    @Test
    public void ownerAcceptsTheIssueOpenedFromItsNotification() throws Exception {
        Order order = pay(book(mRenter.getAuthToken(), mNow - 600, mNow + 3000));
        long issueId = issue(order);
        // The owner becomes the current user, the one who may accept or reject.
        LoginManager.saveUser(RuntimeEnvironment.getApplication(), mOwner);

        final ShowIssuesActivity screen = Robolectric.buildActivity(ShowIssuesActivity.class,
                ShowIssuesActivity.getStartIntent(RuntimeEnvironment.getApplication(), issueId, order.getId()))
                .setup().get();
        // The buttons appear only after the issue has loaded for the owner.
        AppHost.waitFor(() -> screen.findViewById(R.id.button_view).getVisibility() == View.VISIBLE);
        assertEquals("new", text(screen, R.id.textViewStatus));
        screen.findViewById(R.id.btn_accept).performClick();
        AppHost.waitFor(() -> "accepted".equals(text(screen, R.id.textViewStatus)));

        assertEquals(View.GONE, screen.findViewById(R.id.button_view).getVisibility());
        assertEquals("accepted", issueAtBackend(issueId).getState());
    }

    @Test
    public void ownerRejectsOnlyWithAnAnswer() throws Exception {
        Order order = pay(book(mRenter.getAuthToken(), mNow - 600, mNow + 3000));
        long issueId = issue(order);
        LoginManager.saveUser(RuntimeEnvironment.getApplication(), mOwner);
        // booking set to false opens the place screen the way the renters list does.
        final ShowIssuesActivity screen = openIssueFromList(placeScreen(order, false));

        screen.findViewById(R.id.btn_reject).performClick();
        // Confirming the answer dialog with no text must leave the issue untouched at the backend.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(screen.getString(R.string.issue_answer_is_empty), bar(screen));
        assertEquals("new", issueAtBackend(issueId).getState());

        screen.findViewById(R.id.btn_reject).performClick();
        MaterialDialog answer = dialog();
        ((TextView) answer.getCustomView().findViewById(R.id.answer)).setText("The place is free now");
        answer.getActionButton(DialogAction.POSITIVE).performClick();
        AppHost.waitFor(() -> "rejected".equals(text(screen, R.id.textViewStatus)));

        assertEquals("The place is free now", text(screen, R.id.textViewAnswer));
        assertEquals(View.GONE, screen.findViewById(R.id.button_view).getVisibility());
        assertEquals("The place is free now", issueAtBackend(issueId).getAnswer());
    }

    // ---- helpers

    private Intent placeIntent(long start, long end) {
        // A bare host activity calls the real start helper, and the started intent is captured.
        // The seconds given here become milliseconds for start.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlaceInfoActivity.start(host, mPlace, start * 1000, end * 1000);
        Intent intent = shadowOf(host).getNextStartedActivity();
        shadowOf(host).clearNextStartedActivities();
        return intent;
    }

    /** As the bookings (booking true) or the renters list (false) open it. */
    private static PlaceInfoActivity placeScreen(Order order, boolean booking) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlaceInfoActivity.start(host, order, booking);
        Intent intent = shadowOf(host).getNextStartedActivity();
        shadowOf(host).clearNextStartedActivities();
        return Robolectric.buildActivity(PlaceInfoActivity.class, intent).setup().get();
    }

    /**
     * Waits until the timeslot progress view exists and has stopped showing, so the slot check has
     * finished before the test goes on.
     */
    private static PlaceInfoActivity open(Intent intent) throws Exception {
        final PlaceInfoActivity activity = Robolectric.buildActivity(PlaceInfoActivity.class, intent)
                .setup().get();
        AppHost.waitFor(() -> activity.findViewById(R.id.timeslots_progress) != null
                && activity.findViewById(R.id.timeslots_progress).getVisibility() != View.VISIBLE);
        return activity;
    }

    private PlaceInfoActivity bookAndChoose(int provider) throws Exception {
        // The window runs from one hour to one and a half hours ahead, 1800 seconds inside the
        // slot.
        PlaceInfoActivity activity = open(placeIntent(mNow + 3600, mNow + 5400));
        activity.findViewById(R.id.place_book).performClick();
        clickItem(dialog(), provider);
        return activity;
    }

    /** A paid PayPal answer; only test code hands one back. */
    private static Intent paid(IntentForResult paypal, String paymentId) throws Exception {
        // Neither ProofOfPayment's nor PaymentConfirmation's constructor can be called from here,
        // so both are opened with setAccessible.
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(
                String.class, String.class, String.class, String.class, String.class);
        proof.setAccessible(true);
        Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(
                String.class, PayPalPayment.class, ProofOfPayment.class);
        confirmation.setAccessible(true);
        // The confirmation reuses the payment from the started intent and marks the proof approved
        // with the given id.
        return new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, confirmation.newInstance("live",
                paypal.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT),
                proof.newInstance("approved", paymentId, "2026-01-01T10:00:00Z", "sale", "T-1")));
    }

    private void assertUnpaid(PlaceInfoActivity activity) throws Exception {
        assertEquals(0, orders()[0].getPurchasedAt());
        // An empty string means the provider holds no saved proof.
        assertEquals("", proofs());
        assertEquals("Pay now", text(activity, R.id.place_book));
    }

    /** Books the window at the stand-in as the user of the token. */
    private Order book(String token, long start, long end) throws Exception {
        // The JSON body is built by hand with the place id and times in seconds. Gson parses the
        // backend's answer into an Order.
        return new Gson().fromJson(AppHost.call("POST", "/api/orders.json", token, "application/json",
                ("{\"parking_place_id\":" + mPlace.getId() + ",\"start_at\":" + start + ",\"end_at\":" + end + "}")
                        .getBytes(StandardCharsets.UTF_8)), Order.class);
    }

    /** A paid answer set by the test, straight at the stand-in. */
    private Order pay(Order order) throws Exception {
        // The purchase always uses the renter's token and the payment identifier PAY-1.
        return new Gson().fromJson(AppHost.call("PUT", "/api/orders/" + order.getId()
                + "/purchase.json?payment_info%5Bidentifier%5D=PAY-1", mRenter.getAuthToken(), null, null), Order.class);
    }

    /** The logged-in user's orders at the stand-in. */
    private static Order[] orders() throws Exception {
        // Uses whichever user LoginManager holds now, so the result changes when a test saves the
        // owner.
        return new Gson().fromJson(AppHost.call("GET", "/api/users/me/orders.json",
                LoginManager.getUser().getAuthToken(), null, null), Order[].class);
    }

    /** The renter reports an issue without a photo on the order; answers its id. */
    private long issue(Order order) throws Exception {
        MultipartTypedOutput form = new MultipartTypedOutput();
        // The form has a description part only, which is why the issue has no photo.
        form.addPart("issue[description]", new TypedString("Someone parks here"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        form.writeTo(body);
        return new Gson().fromJson(AppHost.call("POST", "/api/orders/" + order.getId() + "/issues.json",
                mRenter.getAuthToken(), form.mimeType(), body.toByteArray()), IssuesResponse.class).getId();
    }

    private IssuesResponse issueAtBackend(long id) throws Exception {
        // Read with the owner's token, the account that answers the issue.
        return new Gson().fromJson(AppHost.call("GET", "/api/issues/" + id + ".json", mOwner.getAuthToken(),
                null, null), IssuesResponse.class);
    }

    private static ShowIssuesActivity openIssueFromList(final PlaceInfoActivity place) throws Exception {
        // Waits until the place screen lists exactly one issue. Clicking it starts
        // ShowIssuesActivity for a result, and that activity is built from the captured intent.
        AppHost.waitFor(() -> ((ViewGroup) place.findViewById(R.id.issues)).getChildCount() == 1);
        ((ViewGroup) place.findViewById(R.id.issues)).getChildAt(0).performClick();
        return Robolectric.buildActivity(ShowIssuesActivity.class,
                shadowOf(place).getNextStartedActivityForResult().intent).setup().get();
    }

    /** The saved proofs of payment, comma-separated. */
    private static String proofs() {
        StringBuilder out = new StringBuilder();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                PrineRixProvider.contentUri("proof_of_payment"), null, null, null, null)) {
            // Each row's proof is joined with commas, and no rows give the empty string.
            while (c.moveToNext()) {
                out.append(out.length() > 0 ? "," : "").append(c.getString(c.getColumnIndex("proof_of_payment")));
            }
        }
        return out.toString();
    }

    /** The text a share target receives when picked from the share menu. */
    private static String share(PlaceInfoActivity activity) {
        // The share item's provider sits in the window's action bar, found by id.
        Toolbar bar = (Toolbar) activity.getWindow().getDecorView().findViewById(R.id.action_bar);
        ShareActionProvider provider = (ShareActionProvider) MenuItemCompat.getActionProvider(
                bar.getMenu().findItem(R.id.menu_item_share));
        SubMenu targets = bar.getMenu().addSubMenu("targets");
        // Filling the submenu lists the share targets, and performing item 0 starts ACTION_SEND to
        // the target registered in setUp. The started intent's text is what is returned.
        provider.onPrepareSubMenu(targets);
        targets.performIdentifierAction(targets.getItem(0).getItemId(), 0);
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    private static Location location(double latitude, double longitude) {
        // The fix is tagged as GPS, the provider the shadow location manager simulates for.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    private static MaterialDialog dialog() throws Exception {
        // Waits until the latest dialog exists and is showing. The cast fails if that dialog is
        // not a MaterialDialog.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickItem(MaterialDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The row view comes from the list's adapter, and the click uses the position as both
        // position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The message bar (SnackBar) the activity shows, or null. */
    private static String bar(Activity activity) {
        // The bar is found by its tag under the content view. Without one the method returns null,
        // which lets tests wait for a bar to appear.
        View bar = activity.findViewById(android.R.id.content).findViewWithTag("com.kenny.snackbar.SnackBar");
        return bar == null ? null : ((TextView) bar).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // The cast fails if the view with that id is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
