package no.prinerix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import no.prinerix.AppHost;
import no.prinerix.R;
import no.prinerix.data.LoginManager;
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

@RunWith(RobolectricTestRunner.class)
public class IssuesTest {

    private BackendStub mBackend;
    private User mOwner;
    private User mRenter;
    private ParkingPlace mPlace;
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
        place.setDailyPrice(240f);
        mPlace = AppHost.createPlace(mOwner.getAuthToken(), place);
        AppHost.createSlot(mOwner.getAuthToken(), mPlace.getId(), mNow - 3600, mNow + 6 * 3600, 20f);
        mRenter = AppHost.logIn("renter@example.com", "Kari");
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void reportDuringBookedTimeWithGpsTurnedOnFromThePrompt() throws Exception {
        Order order = paidOrder(mNow - 600, mNow + 3000);
        PlaceInfoActivity place = placeScreen(order, true);
        LocationManager locations = (LocationManager) place.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        place.findViewById(R.id.place_book).performClick();
        IntentForResult report = shadowOf(place).getNextStartedActivityForResult();
        final PlaceIssueActivity form = Robolectric.buildActivity(PlaceIssueActivity.class, report.intent)
                .setup().get();

        // GPS is off: the prompt opens the location settings, the user turns GPS on and comes back.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        IntentForResult settings = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(form).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.9);
        fix.setLongitude(10.7);
        shadowOf(locations).simulateLocation(fix);
        AppHost.waitFor(() -> form.findViewById(R.id.btn_send_report).isEnabled());
        assertEquals(View.GONE, form.findViewById(R.id.textViewAlert).getVisibility());

        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        form.findViewById(R.id.issue_take_picture).performClick();
        clickItem(dialog(), 1);
        IntentForResult gallery = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ((TextView) form.findViewById(R.id.edit_text_description)).setText("A car is in my place");
        ((TextView) form.findViewById(R.id.edit_text_license_plate)).setText("AB 12345");
        form.findViewById(R.id.btn_send_report).performClick();
        AppHost.waitFor(form::isFinishing);

        IssuesResponse issue = order(order.getId()).getIssues().get(0);
        assertEquals("new", issue.getState());
        assertEquals("A car is in my place", issue.getDescription());
        assertEquals("AB 12345", issue.getLicensePlate());
        assertEquals(59.9, issue.getLatitude(), 1e-9);
        assertTrue(issue.getPhoto().getOriginal() != null);
        shadowOf(place).receiveResult(report.intent, Activity.RESULT_CANCELED, null);
        AppHost.waitFor(() -> ((ViewGroup) place.findViewById(R.id.issues)).getChildCount() == 1);
        assertEquals("new", text(place, R.id.statusIssue));
    }

    @Test
    public void emptyDescriptionShowsTheErrorAndSendsNothing() throws Exception {
        Order order = paidOrder(mNow - 600, mNow + 3000);
        final PlaceIssueActivity form = Robolectric.buildActivity(PlaceIssueActivity.class,
                new Intent().putExtra(PlaceIssueActivity.ORDER_ID, order.getId())).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        shadowOf((LocationManager) form.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        AppHost.waitFor(() -> form.findViewById(R.id.btn_send_report).isEnabled());

        form.findViewById(R.id.btn_send_report).performClick();
        Thread.sleep(200);

        assertEquals(form.getString(R.string.issues_place_description_is_required),
                ((MaterialEditText) form.findViewById(R.id.edit_text_description)).getError());
        assertTrue(!form.isFinishing());
        assertEquals(0, order(order.getId()).getIssues().size());
    }

    @Test
    public void reportOutsideBookedTimeShowsTheError() throws Exception {
        PlaceInfoActivity place = placeScreen(paidOrder(mNow + 3600, mNow + 7200), true);

        place.findViewById(R.id.place_book).performClick();

        assertEquals(place.getString(R.string.issues_place_send_report_when_booked_time), bar(place));
        assertNull(shadowOf(place).getNextStartedActivityForResult());
    }

    @Test
    public void renterViewsTheAnsweredIssueFromThePlaceScreen() throws Exception {
        Order order = paidOrder(mNow - 600, mNow + 3000);
        long issueId = issue(order);
        AppHost.call("PUT", "/api/issues/" + issueId + "/reject.json?issue%5Banswer%5D=It+is+mine",
                mOwner.getAuthToken(), null, null);

        ShowIssuesActivity screen = openIssueFromList(placeScreen(order, true));

        assertEquals("rejected", text(screen, R.id.textViewStatus));
        assertEquals("Someone parks here", text(screen, R.id.textViewDetail));
        assertEquals("It is mine", text(screen, R.id.textViewAnswer));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewAnswer).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_picture_view).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.button_view).getVisibility());
    }

    @Test
    public void ownerAcceptsTheIssueOpenedFromItsNotification() throws Exception {
        Order order = paidOrder(mNow - 600, mNow + 3000);
        long issueId = issue(order);
        LoginManager.saveUser(RuntimeEnvironment.getApplication(), mOwner);

        final ShowIssuesActivity screen = Robolectric.buildActivity(ShowIssuesActivity.class,
                ShowIssuesActivity.getStartIntent(RuntimeEnvironment.getApplication(), issueId, order.getId()))
                .setup().get();
        AppHost.waitFor(() -> screen.findViewById(R.id.button_view).getVisibility() == View.VISIBLE);
        assertEquals("new", text(screen, R.id.textViewStatus));
        screen.findViewById(R.id.btn_accept).performClick();
        AppHost.waitFor(() -> "accepted".equals(text(screen, R.id.textViewStatus)));

        assertEquals(View.GONE, screen.findViewById(R.id.button_view).getVisibility());
        assertEquals("accepted", issueAtBackend(issueId).getState());
    }

    @Test
    public void ownerRejectsOnlyWithAnAnswer() throws Exception {
        Order order = paidOrder(mNow - 600, mNow + 3000);
        long issueId = issue(order);
        LoginManager.saveUser(RuntimeEnvironment.getApplication(), mOwner);
        final ShowIssuesActivity screen = openIssueFromList(placeScreen(order, false));

        screen.findViewById(R.id.btn_reject).performClick();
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

    /** Stands in for the gallery: every picture is one small JPEG file. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            try {
                File photo = File.createTempFile("gallery", ".jpg");
                Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
                MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
                cursor.addRow(new Object[] {photo.getAbsolutePath()});
                return cursor;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- helpers

    private Order paidOrder(long start, long end) throws Exception {
        Order order = new Gson().fromJson(AppHost.call("POST", "/api/orders.json", mRenter.getAuthToken(),
                "application/json", ("{\"parking_place_id\":" + mPlace.getId() + ",\"start_at\":" + start
                        + ",\"end_at\":" + end + "}").getBytes(StandardCharsets.UTF_8)), Order.class);
        // The paid answer, handed back by test code.
        return new Gson().fromJson(AppHost.call("PUT", "/api/orders/" + order.getId()
                + "/purchase.json?payment_info%5Bidentifier%5D=PAY-1", mRenter.getAuthToken(), null, null), Order.class);
    }

    private Order order(long id) throws Exception {
        return new Gson().fromJson(AppHost.call("GET", "/api/orders/" + id + ".json", mRenter.getAuthToken(),
                null, null), Order.class);
    }

    private IssuesResponse issueAtBackend(long id) throws Exception {
        return new Gson().fromJson(AppHost.call("GET", "/api/issues/" + id + ".json", mOwner.getAuthToken(),
                null, null), IssuesResponse.class);
    }

    /** The renter reports an issue without photo on the order; answers its id. */
    private long issue(Order order) throws Exception {
        MultipartTypedOutput form = new MultipartTypedOutput();
        form.addPart("issue[description]", new TypedString("Someone parks here"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        form.writeTo(body);
        return new Gson().fromJson(AppHost.call("POST", "/api/orders/" + order.getId() + "/issues.json",
                mRenter.getAuthToken(), form.mimeType(), body.toByteArray()), IssuesResponse.class).getId();
    }

    /** The place screen as the bookings (booking true) or the renters list (false) opens it. */
    private static PlaceInfoActivity placeScreen(Order order, boolean booking) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PlaceInfoActivity.start(host, order, booking);
        Intent intent = shadowOf(host).getNextStartedActivity();
        shadowOf(host).clearNextStartedActivities();
        return Robolectric.buildActivity(PlaceInfoActivity.class, intent).setup().get();
    }

    private static ShowIssuesActivity openIssueFromList(final PlaceInfoActivity place) throws Exception {
        AppHost.waitFor(() -> ((ViewGroup) place.findViewById(R.id.issues)).getChildCount() == 1);
        ((ViewGroup) place.findViewById(R.id.issues)).getChildAt(0).performClick();
        return Robolectric.buildActivity(ShowIssuesActivity.class,
                shadowOf(place).getNextStartedActivityForResult().intent).setup().get();
    }

    private static MaterialDialog dialog() throws Exception {
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickItem(MaterialDialog dialog, int position) {
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static String bar(Activity activity) {
        View bar = activity.findViewById(android.R.id.content).findViewWithTag("com.kenny.snackbar.SnackBar");
        return bar == null ? null : ((TextView) bar).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
