/*
 * Robolectric UI tests for the time-slot list of one parking place, run against a local backend
 * stub. Each test starts the backend, logs in, creates a place there and caches it in the content
 * provider, then opens the list the way the place's edit screen does. It drives the list rows, the
 * create/edit dialog fragment and its date and time pickers, and checks the result by reading
 * slots back from the backend over its JSON API. Network work is asynchronous, so checks wait
 * through AppHost.waitFor, and fragment changes are flushed with ShadowLooper.idleMainLooper
 * before a view is looked up.
 */
package no.prinerix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import no.prinerix.AppHost;
import no.prinerix.R;
import no.prinerix.data.Projections;
import no.prinerix.data.entity.ParkingPlace;
import no.prinerix.data.entity.user.User;
import no.prinerix.ui.fragment.CreateEditTimeSlotFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import solutions.rii.bootstrap.util.ColorUtils;
import solutions.rii.bootstrap.util.Formatter;
import stubs.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class TimeSlotsTest {

    /**
     * Started in setUp and stopped in tearDown, so each test talks to its own running backend.
     */
    private BackendStub mBackend;
    private User mUser;
    private ParkingPlace mPlace;

    @Before
    public void setUp() throws Exception {
        // The backend must run before logIn and createPlace, which call it.
        mBackend = AppHost.startBackend();
        AppHost.bindApiSpiceService();
        mUser = AppHost.logIn("owner@example.com", "Ola");
        ParkingPlace place = new ParkingPlace();
        place.setAddress("Storgata 1");
        place.setLatitude(59.91);
        place.setLongitude(10.75);
        place.setWidthInM(2.5f);
        place.setLengthInM(5f);
        mPlace = AppHost.createPlace(mUser.getAuthToken(), place);
        // cached as the own-places list leaves it
        mPlace.setUser(mUser);
        // Puts the place into the local provider as well, so screens that read from the cache find
        // it without a fetch.
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(Projections.ParkingPlaceTableQuery.CONTENT_URI, mPlace.toValues());
    }

    @After
    public void tearDown() {
        // Stops the backend started in setUp.
        mBackend.stop();
    }

    @Test
    public void listShowsEachSlotsTimesAndPrice() throws Exception {
        AppHost.createSlot(mUser.getAuthToken(), mPlace.getId(), seconds(day(1, 10)), seconds(day(1, 12)), 20f);
        AppHost.createSlot(mUser.getAuthToken(), mPlace.getId(), seconds(day(2, 14)), seconds(day(2, 16)), 25f);

        TimeSlotListActivity activity = open();
        ListView list = list(activity);
        // The adapter holds one header row before the slots, so two slots give a count of 3.
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        List<String> row = new ArrayList<>();
        // Row 2 is the second slot, day 2 from 14:00 to 16:00, after the header and the day 1
        // slot.
        AppHost.visibleTexts(list.getChildAt(2), row);
        assertEquals(Formatter.TIME_FORMAT.format(day(2, 14).getTime()), row.get(0).split("\n")[0]);
        assertTrue(row.get(1).contains(Formatter.DATE_FORMAT.format(day(2, 16).getTime())));
        assertEquals(Formatter.formatPrice("NOK", 25f), row.get(2));
        // The loaded slots are cached locally too, filtered here by the place's id.
        try (Cursor c = activity.getContentResolver().query(Projections.TimeSlotTableQuery.CONTENT_URI, null,
                "parking_place_id = ?", new String[] {String.valueOf(mPlace.getId())}, null)) {
            assertEquals(2, c.getCount());
        }
        // the list's date colour keeps its leading zeros
        assertEquals("#0000ff", ColorUtils.colorToHex(0x000000FF));
    }

    @Test
    public void emptyListOpensCreateDialog() throws Exception {
        TimeSlotListActivity activity = open();
        // With no slots the screen opens the create dialog by itself; the wait fails the test if
        // it never appears.
        AppHost.waitFor(() -> slotDialog(activity) != null);
    }

    @Test
    public void dailyPriceHeaderDialogSendsNewPrice() throws Exception {
        AppHost.createSlot(mUser.getAuthToken(), mPlace.getId(), seconds(day(1, 10)), seconds(day(1, 12)), 0f);
        TimeSlotListActivity activity = open();
        ListView list = list(activity);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // Row 0 is the daily-price header, and its hint is visible while the daily price is unset.
        assertTrue(list.findViewById(R.id.hint).isShown());

        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        // Clicking the header opens a MaterialDialog whose custom view is the price field.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.getCustomView()).setText("150");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        TextView price = (TextView) list.findViewById(R.id.price_24);
        // The header's price text fills in only after the backend answers, so the test waits for
        // it.
        AppHost.waitFor(() -> price.length() > 0);
        assertEquals(Formatter.formatPrice("NOK", 150f), price.getText().toString());
        assertEquals(150f, placeAtBackend().getDailyPrice(), 0);
    }

    @Test
    public void createSlotNeedsAPrice() throws Exception {
        TimeSlotListActivity activity = openWithDialog();
        View form = slotDialog(activity).getView();
        setWindow(activity, form, 1);
        save(form, R.id.action_save);
        MaterialEditText price = (MaterialEditText) form.findViewById(R.id.price);
        // Saving with an empty price is refused and marks the field with the required-field error.
        assertEquals(activity.getString(R.string.error_field_required), price.getError());

        price.setText("30");
        save(form, R.id.action_save);
        // A valid save closes the dialog, so its fragment is gone from the manager.
        AppHost.waitFor(() -> slotDialog(activity) == null);
        JsonArray slots = slotsAtBackend();
        assertEquals(1, slots.size());
        // Compared in whole minutes, because the start and end keep the seconds of the moment the
        // form opened.
        assertEquals(minutes(day(1, 10)), minutes(slots, 0, "start_at"));
        assertEquals(minutes(day(1, 12)), minutes(slots, 0, "end_at"));
        assertEquals(30, slot(slots, 0, "price"), 0);
    }

    @Test
    public void dailyRepeatCreatesOneSlotADayAtMost31() throws Exception {
        TimeSlotListActivity activity = openWithDialog();
        View form = slotDialog(activity).getView();
        setWindow(activity, form, 1);
        ((TextView) form.findViewById(R.id.price)).setText("30");
        // The checkbox turns on repetition; the spinner's default is read as daily repeats.
        form.findViewById(R.id.checkBox).performClick();
        // The end date is 60 days out, yet only 31 slots are expected, days 1 to 31.
        pickDate(activity, form.findViewById(R.id.repeat_date_end), day(60, 0));
        save(form, R.id.action_save);

        AppHost.waitFor(() -> slotDialog(activity) == null && slotsAtBackend().size() == 31);
        JsonArray slots = slotsAtBackend();
        for (int i = 0; i < 31; i++) {
            // Slot i is expected on day i + 1, so this relies on the backend listing slots in
            // start order.
            assertEquals(minutes(day(i + 1, 10)), minutes(slots, i, "start_at"));
            assertEquals(minutes(day(i + 1, 12)), minutes(slots, i, "end_at"));
        }
    }

    @Test
    public void weeklyRepeatCreatesSlotsOnCheckedDays() throws Exception {
        TimeSlotListActivity activity = openWithDialog();
        View form = slotDialog(activity).getView();
        setWindow(activity, form, 1);
        ((TextView) form.findViewById(R.id.price)).setText("30");
        form.findViewById(R.id.checkBox).performClick();
        ((Spinner) form.findViewById(R.id.spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        pickDate(activity, form.findViewById(R.id.repeat_date_end), day(14, 0));
        // no day checked: nothing is saved and the dialog stays open for a second try
        save(form, R.id.action_save);
        ShadowLooper.idleMainLooper();
        assertNotNull(slotDialog(activity));
        assertEquals(0, slotsAtBackend().size());
        form.findViewById(R.id.toogleM).performClick();
        form.findViewById(R.id.toogleW).performClick();
        save(form, R.id.action_save);

        // Days 1 to 14 are 14 days in a row, so they hold exactly two Mondays and two Wednesdays,
        // hence 4 slots.
        AppHost.waitFor(() -> slotDialog(activity) == null && slotsAtBackend().size() == 4);
        for (JsonElement slot : slotsAtBackend()) {
            Calendar start = Calendar.getInstance();
            // start_at is in epoch seconds; Calendar wants milliseconds.
            start.setTimeInMillis(slot.getAsJsonObject().get("start_at").getAsLong() * 1000);
            int weekday = start.get(Calendar.DAY_OF_WEEK);
            assertTrue(weekday == Calendar.MONDAY || weekday == Calendar.WEDNESDAY);
            // Checked in local time, the same zone day() used to build the window.
            assertEquals(10, start.get(Calendar.HOUR_OF_DAY));
        }
    }

    @Test
    public void tapOnSlotEditsIt() throws Exception {
        AppHost.createSlot(mUser.getAuthToken(), mPlace.getId(), seconds(day(1, 10)), seconds(day(1, 12)), 20f);
        TimeSlotListActivity activity = open();
        ListView list = list(activity);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // Row 1 is the slot, since row 0 is the header.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        ShadowLooper.idleMainLooper();
        View form = slotDialog(activity).getView();
        TextView price = (TextView) form.findViewById(R.id.price);
        // The dialog loads the slot's fields asynchronously; an empty price means they have not
        // arrived yet.
        AppHost.waitFor(() -> price.length() > 0);
        assertEquals(Formatter.TIME_FORMAT.format(day(1, 10).getTime()),
                ((TextView) form.findViewById(R.id.map_time_start)).getText().toString());
        price.setText("35");
        pickTime(activity, form.findViewById(R.id.map_time_end), 13);
        save(form, R.id.action_save);

        AppHost.waitFor(() -> slotDialog(activity) == null);
        JsonArray slots = slotsAtBackend();
        // Editing must replace the slot, not add a second one.
        assertEquals(1, slots.size());
        assertEquals(35, slot(slots, 0, "price"), 0);
        // Compared to the exact second here, unlike the create tests; the slot was made with
        // day(), which zeroes the seconds.
        assertEquals(seconds(day(1, 13)), slot(slots, 0, "end_at"), 0);
    }

    @Test
    public void deleteRemovesSlot() throws Exception {
        AppHost.createSlot(mUser.getAuthToken(), mPlace.getId(), seconds(day(1, 10)), seconds(day(1, 12)), 20f);
        TimeSlotListActivity activity = open();
        ListView list = list(activity);
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        ShadowLooper.idleMainLooper();
        save(slotDialog(activity).getView(), R.id.action_delete);

        // The list drops back to the header row alone once the slot is gone.
        AppHost.waitFor(() -> slotDialog(activity) == null && list.getAdapter().getCount() == 1);
        assertEquals(0, slotsAtBackend().size());
    }

    /** The list with its create dialog, which an empty list opens. */
    private TimeSlotListActivity openWithDialog() throws Exception {
        TimeSlotListActivity activity = open();
        // getView stays null until the fragment has created its view, and the form lookups need
        // that view.
        AppHost.waitFor(() -> slotDialog(activity) != null && slotDialog(activity).getView() != null);
        return activity;
    }

    /** Picks the window days ahead, 10:00 to 12:00, in the form's pickers. */
    private static void setWindow(TimeSlotListActivity activity, View form, int days) {
        pickDate(activity, form.findViewById(R.id.map_date_start), day(days, 0));
        pickTime(activity, form.findViewById(R.id.map_time_start), 10);
        pickTime(activity, form.findViewById(R.id.map_time_end), 12);
    }

    private static void pickDate(TimeSlotListActivity activity, View field, Calendar day) {
        // The field's click shows the picker as a fragment; idling commits it so findFragmentByTag
        // can see it.
        field.performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) activity.getSupportFragmentManager().findFragmentByTag("DatePicker");
        // Calendar.MONTH is zero-based, as is the picker's month argument.
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getView().findViewById(com.fourmob.datetimepicker.R.id.done).performClick();
        // Idling lets the done callback write the date into the form before the next step.
        ShadowLooper.idleMainLooper();
    }

    private static void pickTime(TimeSlotListActivity activity, View field, int hour) {
        field.performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TimePicker");
        ((RadialPickerLayout) picker.getView().findViewById(com.fourmob.datetimepicker.R.id.time_picker)).setTime(hour, 0);
        picker.getView().findViewById(com.fourmob.datetimepicker.R.id.done_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs a toolbar menu action as a tap would, for saving or for deleting.
     */
    private static void save(View form, int action) {
        ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(action, 0);
    }

    private JsonArray slotsAtBackend() throws Exception {
        // Lists the place's slots straight from the backend, apart from anything the app cached.
        return new JsonParser().parse(AppHost.call("GET", "/api/parking_places/" + mPlace.getId()
                + "/time_slots.json", mUser.getAuthToken(), null, null)).getAsJsonArray();
    }

    private static double slot(JsonArray slots, int i, String key) {
        // Reads the value as a double, so both prices and epoch seconds fit one helper.
        return slots.get(i).getAsJsonObject().get(key).getAsDouble();
    }

    /** The slot's time in whole minutes: the form keeps the seconds of the time it opened at. */
    private static long minutes(JsonArray slots, int i, String key) {
        // The cast truncates before dividing, e.g. 3 661 seconds give 61 minutes.
        return (long) slot(slots, i, key) / 60;
    }

    private static long minutes(Calendar c) {
        return seconds(c) / 60;
    }

    private ParkingPlace placeAtBackend() throws Exception {
        // Fetches the place from the backend and maps its JSON onto ParkingPlace with Gson.
        return new Gson().fromJson(AppHost.call("GET", "/api/parking_places/" + mPlace.getId() + ".json",
                mUser.getAuthToken(), null, null), ParkingPlace.class);
    }

    /** Opens the list from the place's edit screen, as its time-slots button does. */
    private TimeSlotListActivity open() {
        // The edit activity is fully set up so that its time-slots button has a working click
        // handler.
        CreateEditParkingPlaceActivity edit = Robolectric.buildActivity(CreateEditParkingPlaceActivity.class,
                CreateEditParkingPlaceActivity.getStartIntent(RuntimeEnvironment.getApplication(), mPlace))
                .setup().get();
        edit.findViewById(R.id.time_slots).performClick();
        // The list activity is built from the intent the edit screen started, so it gets the same
        // extras the app passes.
        return Robolectric.buildActivity(TimeSlotListActivity.class, shadowOf(edit).getNextStartedActivity())
                .setup().get();
    }

    private static ListView list(TimeSlotListActivity activity) {
        // The list belongs to the fragment in R.id.container, not to the activity.
        return ((TimeSlotListActivity.PlaceholderFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container)).getListView();
    }

    private static CreateEditTimeSlotFragment slotDialog(TimeSlotListActivity activity) {
        // Null whenever the dialog is closed, which the tests use to detect a finished save or
        // delete.
        return (CreateEditTimeSlotFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(CreateEditTimeSlotFragment.class.getSimpleName());
    }

    /** Today plus days, at hour:00 local time. */
    private static Calendar day(int days, int hour) {
        Calendar c = Calendar.getInstance();
        // add rolls over month and year ends, e.g. 31 January plus 1 gives 1 February.
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        // Zeroing seconds and millis makes the result whole minutes, e.g. day(1, 10) is tomorrow
        // at 10:00:00.000.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static long seconds(Calendar c) {
        // Epoch seconds, the unit the backend's start_at and end_at use; milliseconds are dropped.
        return c.getTimeInMillis() / 1000;
    }
}
