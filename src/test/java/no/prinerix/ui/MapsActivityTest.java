/*
 * Drives the map screen against a fresh backend with a logged-in user named Ola. place creates
 * each of the user's places with one slot, and tests pick slot windows around NOW so that only
 * some places are free in the map's time window. The tests cover which markers appear and their
 * icons, selecting a marker and the panel it opens, changing the window through the date picker or
 * an explicit query, restoring after recreation, a pending payment found in the content provider,
 * and the settings list. Helpers map, text, assertWindowShown and proofs read the map, views,
 * intents and provider rows.
 */
package no.prinerix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Date;

import no.prinerix.AppHost;
import no.prinerix.R;
import no.prinerix.data.PrineRixProvider;
import no.prinerix.data.entity.Order;
import no.prinerix.data.entity.ParkingPlace;
import no.prinerix.data.entity.SearchQueryMapBuilder;
import no.prinerix.data.entity.user.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import solutions.rii.bootstrap.util.Formatter;

import stubs.backend.BackendStub;

/** The map with the pending payment prompt, and its menu tab. */
@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    /**
     * Epoch seconds, fixed once when the class loads and shared by every test in it. HOUR is in
     * the same unit.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;
    private static final long HOUR = 3600;

    private BackendStub mBackend;
    private User mUser;

    @Before
    public void setUp() throws Exception {
        mBackend = AppHost.startBackend();
        AppHost.bindApiSpiceService();
        mUser = AppHost.logIn("ola@example.no", "Ola");
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    @Test
    public void mapShowsPlacesFreeInTheWindowAndOpensTheTappedOne() throws Exception {
        // All three places are free from an hour ago to three hours ahead. The charger flag
        // differs only on the second.
        ParkingPlace free = place(59.91, 10.75, "Karl Johans gate 1", false, NOW - HOUR, NOW + 3 * HOUR);
        ParkingPlace charger = place(59.92, 10.76, "Pilestredet 5", true, NOW - HOUR, NOW + 3 * HOUR);
        ParkingPlace booked = place(59.93, 10.77, "Storgata 9", false, NOW - HOUR, NOW + 3 * HOUR);
        User renter = AppHost.signUp("kari@example.no", "Kari");
        // Kari books the third place from NOW to two hours ahead. It drops off the map, leaving
        // two markers.
        AppHost.call("POST", "/api/orders.json", renter.getAuthToken(), "application/json",
                ("{\"parking_place_id\":" + booked.getId() + ",\"start_at\":" + NOW + ",\"end_at\":"
                        + (NOW + 2 * HOUR) + "}").getBytes("UTF-8"));

        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        GoogleMap map = map(activity);
        AppHost.waitFor(() -> map.getMarkers().size() == 2);

        // Markers come back in creation order. The first is the plain place and the second the
        // charger place, which gets the charger icon.
        Marker first = map.getMarkers().get(0);
        assertEquals(new LatLng(59.91, 10.75), first.getPosition());
        assertEquals(R.drawable.icon_map_marker, first.getIcon().getResourceId());
        assertEquals(R.drawable.icon_map_maker_electro, map.getMarkers().get(1).getIcon().getResourceId());

        map.performMarkerClick(first);
        // Selecting a marker shows the detail panel, hides the search bar and switches the marker
        // to the selected icon.
        AppHost.waitFor(() -> activity.findViewById(R.id.parkingplace_detail_container).isShown());
        assertFalse(activity.findViewById(R.id.search_bar).isShown());
        assertEquals("Karl Johans gate 1", text(activity, R.id.parkingplace_detail));
        assertEquals(R.drawable.icon_map_marker_selected, first.getIcon().getResourceId());

        activity.findViewById(R.id.parkingplace_detail).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaceInfoActivity.class.getName(), info.getComponent().getClassName());
        // The whole place travels as the parcelable extra "item". Only its id is compared.
        assertEquals(free.getId(), ((ParkingPlace) info.getParcelableExtra("item")).getId());
        assertWindowShown(activity, info);

        activity.findViewById(R.id.action_route).performClick();
        Intent route = shadowOf(activity).getNextStartedActivity();
        // The route intent is launched as-is, and its map marks the selected place.
        GoogleMap routeMap = map(Robolectric.buildActivity(RouteActivity.class, route).setup().get());
        assertEquals(new LatLng(59.91, 10.75), routeMap.getMarkers().get(0).getPosition());

        activity.findViewById(R.id.button_add).performClick();
        assertEquals(CreateEditParkingPlaceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changingTheWindowQueriesAgainAndKeepsOneMarkerSelected() throws Exception {
        place(59.91, 10.75, "Karl Johans gate 1", false, NOW - HOUR, NOW + 30 * HOUR);
        // The second slot starts 20 hours ahead, so only the first place matches the initial
        // window.
        place(59.92, 10.76, "Pilestredet 5", false, NOW + 20 * HOUR, NOW + 30 * HOUR);
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        GoogleMap map = map(activity);
        AppHost.waitFor(() -> map.getMarkers().size() == 1);
        map.performMarkerClick(map.getMarkers().get(0));

        // The window starts within the next quarter of an hour; it moves to the day after.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.MINUTE, 15);
        // Starting from now, tomorrow is about NOW + 24.25 h. That falls inside both slots (first
        // −1 h to 30 h, second 20 h to 30 h), so two markers appear after the query.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        activity.findViewById(R.id.map_date_start).performClick();
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("DatePicker") != null);
        DatePickerDialog picker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("DatePicker");
        AppHost.waitFor(() -> picker.getDialog() != null);
        // Only the date is picked. The start text below is then expected to show tomorrow's date.
        picker.onDayOfMonthSelected(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
                tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();

        AppHost.waitFor(() -> map.getMarkers().size() == 2);
        assertEquals(Formatter.DATE_FORMAT.format(tomorrow.getTime()), text(activity, R.id.map_date_start));
        Marker selected = map.getMarkers().get(0);
        Marker other = map.getMarkers().get(1);
        // The marker selected before the query stays selected after the markers are rebuilt.
        assertEquals(R.drawable.icon_map_marker_selected, selected.getIcon().getResourceId());
        map.performMarkerClick(other);
        // Selecting another marker resets the previous one, so at most one marker shows the
        // selected icon.
        assertEquals(R.drawable.icon_map_marker, selected.getIcon().getResourceId());
        assertEquals(R.drawable.icon_map_marker_selected, other.getIcon().getResourceId());
    }

    @Test
    public void explicitQueryReplacesTheTimeFilter() throws Exception {
        place(59.91, 10.75, "Karl Johans gate 1", false, NOW - HOUR, NOW + 3 * HOUR);
        place(59.92, 10.76, "Pilestredet 5", false, NOW + 20 * HOUR, NOW + 30 * HOUR);
        // The builder takes milliseconds, hence seconds * 1000. The window 21 to 22 h ahead falls
        // inside only Pilestredet's 20 to 30 h slot, and the Karl Johans slot ended at 3 h.
        SearchQueryMapBuilder query = new SearchQueryMapBuilder()
                .setStartAt((NOW + 21 * HOUR) * 1000).setEndAt((NOW + 22 * HOUR) * 1000);
        assertEquals((NOW + 21 * HOUR) * 1000, (long) query.getStartAt());
        assertEquals((NOW + 22 * HOUR) * 1000, (long) query.getEndAt());
        // start is called with the application context, so the intent is recorded on the
        // application's shadow.
        MapsActivity.start(RuntimeEnvironment.getApplication(), query);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        GoogleMap map = map(Robolectric.buildActivity(MapsActivity.class, intent).setup().get());
        AppHost.waitFor(() -> map.getMarkers().size() == 1);
        assertEquals(new LatLng(59.92, 10.76), map.getMarkers().get(0).getPosition());
    }

    @Test
    public void restoredPanelOpensPlaceInfoForTheShownWindow() throws Exception {
        place(59.91, 10.75, "Karl Johans gate 1", false, NOW - HOUR, NOW + 3 * HOUR);
        ActivityController<MapsActivity> controller = Robolectric.buildActivity(MapsActivity.class).setup();
        GoogleMap map = map(controller.get());
        AppHost.waitFor(() -> map.getMarkers().size() == 1);
        map.performMarkerClick(map.getMarkers().get(0));

        // After recreation the markers are loaded again, and the selection and panel come back.
        MapsActivity activity = controller.recreate().get();
        AppHost.waitFor(() -> map(activity).getMarkers().size() == 1
                && activity.findViewById(R.id.parkingplace_detail_container).isShown());
        assertEquals("Karl Johans gate 1", text(activity, R.id.parkingplace_detail));
        activity.findViewById(R.id.parkingplace_detail).performClick();
        // The info intent from the restored panel must still carry the window the map shows.
        assertWindowShown(activity, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void pendingPaymentIsOfferedOnResumeAndConfirmed() throws Exception {
        ParkingPlace place = place(59.91, 10.75, "Karl Johans gate 1", false, NOW - HOUR, NOW + 3 * HOUR);
        String order = AppHost.call("POST", "/api/orders.json", mUser.getAuthToken(), "application/json",
                ("{\"parking_place_id\":" + place.getId() + ",\"start_at\":" + NOW + ",\"end_at\":"
                        + (NOW + HOUR) + "}").getBytes("UTF-8"));
        long orderId = new Gson().fromJson(order, Order.class).getId();
        // A local proof_of_payment row for the unpaid order, with provider 0 and the user's id.
        // Its presence is what the map acts on when it resumes.
        ContentValues proof = new ContentValues();
        proof.put("proof_of_payment", "PAY-123");
        proof.put("order_id", orderId);
        proof.put("provider_id", 0);
        proof.put("user_id", mUser.getId());
        RuntimeEnvironment.getApplication().getContentResolver().insert(PrineRixProvider.contentUri("proof_of_payment"), proof);

        Robolectric.buildActivity(MapsActivity.class).setup();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.payment_continue),
                prompt.getContentView().getText().toString());
        // Confirming pays the order on the backend and deletes the local row.
        prompt.getActionButton(DialogAction.POSITIVE).performClick();

        AppHost.waitFor(() -> proofs() == 0);
        String paid = AppHost.call("GET", "/api/orders/" + orderId + ".json", mUser.getAuthToken(), null, null);
        // A non-zero purchasedAt shows the backend recorded the purchase.
        assertNotEquals(0, new Gson().fromJson(paid, Order.class).getPurchasedAt());
    }

    @Test
    public void menuTabListsTheEntriesAndEachOpensItsScreen() throws Exception {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        activity.findViewById(R.id.map_switch_settings).performClick();
        ListView list = (ListView) activity.findViewById(R.id.settings_list);
        assertTrue(list.isShown());
        // The list has 8 entries, and the first shows the user's name.
        assertEquals("Ola Hansen", list.getItemAtPosition(0).toString());
        assertEquals(8, list.getCount());

        Class<?>[] screens = {ProfileActivity.class, ParkingPlaceListActivity.class,
                BookingActivity.class, RentersActivity.class, com.facebook.LoginActivity.class};
        // The first five positions each start a screen, in the order of screens. peek waits
        // without consuming, then get consumes, so every check sees only its own intent.
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(null, i, i);
            AppHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        // Position 5 opens the about dialog.
        list.performItemClick(null, 5, 5);
        assertEquals(activity.getString(R.string.about_text),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
        list.performItemClick(null, 6, 6);
        MaterialDialog push = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.setting_push), push.getTitleView().getText().toString());
        // Position 6 opens the push settings dialog with three entries selected.
        assertEquals(3, push.getSelectedIndices().length);

        // Position 7 finishes the map and starts LandingActivity.
        list.performItemClick(null, 7, 7);
        AppHost.waitFor(activity::isFinishing);
        assertEquals(LandingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The place info intent carries the window the map shows. */
    private static void assertWindowShown(MapsActivity activity, Intent info) {
        // A default of 0 makes a missing start extra fail the check. Both extras are read as
        // milliseconds for Date.
        long start = info.getLongExtra("time_start", 0);
        long end = info.getLongExtra("time_end", 0);
        assertNotEquals(0, start);
        // Each extra, formatted the way the map formats it, must equal the time and date texts
        // shown.
        assertEquals(text(activity, R.id.map_time_start), Formatter.TIME_FORMAT.format(new Date(start)));
        assertEquals(text(activity, R.id.map_time_end), Formatter.TIME_FORMAT.format(new Date(end)));
        assertEquals(text(activity, R.id.map_date_start), Formatter.DATE_FORMAT.format(new Date(start)));
    }

    /** A place of the logged-in user with one slot [from, to) at 20 an hour. */
    private ParkingPlace place(double lat, double lon, String address, boolean charger, long from, long to)
            throws Exception {
        // Every place has a daily price of 240 and belongs to the logged-in user, whose token also
        // creates the slot.
        ParkingPlace place = new ParkingPlace();
        place.setLatitude(lat);
        place.setLongitude(lon);
        place.setAddress(address);
        place.setDailyPrice(240f);
        place.setHasElectricityCharger(charger);
        ParkingPlace created = AppHost.createPlace(mUser.getAuthToken(), place);
        AppHost.createSlot(mUser.getAuthToken(), created.getId(), from, to, 20);
        return created;
    }

    /**
     * Takes FragmentActivity so the same lookup serves both the map and RouteActivity.
     */
    private static GoogleMap map(android.support.v4.app.FragmentActivity activity) {
        return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static String text(MapsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int proofs() {
        // try-with-resources closes the cursor once the row count is read.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(PrineRixProvider.contentUri("proof_of_payment"), null, null, null, null)) {
            return c.getCount();
        }
    }
}
