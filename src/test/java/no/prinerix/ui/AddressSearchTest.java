/*
 * Drives address lookup on the map's search card and on the create-place location field. setUp
 * starts the backend and a local Places service on a free port, points the app at it through the
 * prinerix.places.url system property, and logs a user in. Suggestions are typed in and chosen
 * through chooseFirstSuggestion, which also moves the main looper past the lookup delay.
 * waitForBackgroundTasks waits for lookups that end without a visible change. Saved places are
 * read back from the backend with ownPlaces. tearDown clears the property before stopping both
 * services, so no later test reads a dead URL.
 */
package no.prinerix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import no.prinerix.AppHost;
import no.prinerix.R;
import no.prinerix.data.entity.ParkingPlace;
import no.prinerix.data.entity.user.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.BackendStub;
import stubs.backend.PlacesStub;

/** Address suggestions, text search and nearest address against the Places stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AddressSearchTest {
    /**
     * The coordinates of the first suggestion for both "aker" and "aker b". The map target and the
     * saved place are both compared with equals, so these doubles must match exactly.
     */
    private static final LatLng AKER_BRYGGE = new LatLng(59.9096, 10.7262);

    private BackendStub mBackend;
    private PlacesStub mPlaces;
    private User mUser;

    @Before
    public void setUp() throws Exception {
        mBackend = AppHost.startBackend();
        // Port 0 lets the service take any free port. url() reports the one actually bound.
        mPlaces = PlacesStub.start(0);
        // Set before any activity is built, so every lookup in the test goes to this service.
        System.setProperty("prinerix.places.url", mPlaces.url());
        AppHost.bindApiSpiceService();
        mUser = AppHost.logIn("ola@example.no", "Ola");
    }

    @After
    public void tearDown() {
        System.clearProperty("prinerix.places.url");
        mPlaces.stop();
        mBackend.stop();
    }

    @Test
    public void mapSearchMovesToTheChosenPlaceAndKeepsAnUnknownAddressOpen() throws Exception {
        MapsActivity activity = Robolectric.buildActivity(MapsActivity.class).setup().get();
        GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        View card = activity.findViewById(R.id.search_card);
        AutoCompleteTextView search = (AutoCompleteTextView) activity.findViewById(R.id.search_view);

        activity.findViewById(R.id.search_button).performClick();
        // The card is only shown after the search button is tapped, so each search waits for it
        // first.
        AppHost.waitFor(card::isShown);
        chooseFirstSuggestion(search, "aker", "Aker Brygge, Stranden 1, 0250 Oslo, Norway");
        // Choosing a suggestion moves the camera to its exact position and closes the card.
        AppHost.waitFor(() -> AKER_BRYGGE.equals(map.getCameraPosition().target) && !card.isShown());

        activity.findViewById(R.id.search_button).performClick();
        AppHost.waitFor(card::isShown);
        search.setText("Nowhere street 99");
        // A search with no match must leave the camera where it was and keep the card open for
        // editing.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Nothing visible changes on failure, so this waits for the lookup's AsyncTask to finish
        // instead of polling the view.
        waitForBackgroundTasks();
        assertEquals(AKER_BRYGGE, map.getCameraPosition().target);
        assertTrue(card.isShown());

        // With the card open, back closes the card instead of finishing the activity.
        activity.onBackPressed();
        AppHost.waitFor(() -> !card.isShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void createPlaceSuggestionSetsTheCoordinatesAndAveragePrice() throws Exception {
        ParkingPlace near = new ParkingPlace();
        near.setLatitude(59.91);
        near.setLongitude(10.73);
        near.setAddress("Stranden 3, Oslo");
        near.setDailyPrice(240f);
        // A second user owns the only place near the chosen address, so the average below is
        // exactly that place's 240.
        AppHost.createPlace(AppHost.signUp("kari@example.no", "Kari").getAuthToken(), near);
        CreateEditParkingPlaceActivity activity = openCreatePlace();
        AutoCompleteTextView location = (AutoCompleteTextView) activity.findViewById(R.id.location);
        TextView avgPrice = (TextView) activity.findViewById(R.id.avg_price);

        // typed within the lookup delay of the text before: looked up once the delay is over
        location.setText("karl");
        // The first text is only looked up once the delay has passed, and it gets suggestions
        // before the next text replaces it.
        AppHost.waitFor(() -> location.getAdapter().getCount() > 0);
        chooseFirstSuggestion(location, "aker b", "Aker Brygge, Stranden 1, 0250 Oslo, Norway");
        // The average is formatted with the currency "NOK" and 240f, the daily price of the single
        // nearby place.
        String expected = activity.getString(R.string.avg_price_area, "NOK", 240f);
        AppHost.waitFor(() -> expected.equals(avgPrice.getText().toString()));

        save(activity);
        // The save request is asynchronous, so the backend is polled until the new place appears.
        AppHost.waitFor(() -> ownPlaces().length == 1);
        ParkingPlace saved = ownPlaces()[0];
        assertEquals(AKER_BRYGGE, new LatLng(saved.getLatitude(), saved.getLongitude()));
        assertEquals("Aker Brygge, Stranden 1, 0250 Oslo, Norway", saved.getAddress());
    }

    @Test
    public void locationButtonFillsTheNearestAddressAndAnUnknownOneClearsTheCoordinates() throws Exception {
        CreateEditParkingPlaceActivity activity = openCreatePlace();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled so the location request made by the tap can receive the simulated fix.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AutoCompleteTextView location = (AutoCompleteTextView) activity.findViewById(R.id.location);

        // An ACTION_UP at the field's rightmost pixel, 5 px from the top, with no preceding
        // ACTION_DOWN.
        location.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, location.getRight() - 1, 5, 0));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.9128);
        fix.setLongitude(10.7425);
        shadowOf(locations).simulateLocation(fix);
        // The fix is reverse-looked-up, and the nearest address is written into the field.
        AppHost.waitFor(() -> "Karl Johans gate 22, Oslo".equals(location.getText().toString()));
        TextView avgPrice = (TextView) activity.findViewById(R.id.avg_price);
        // No place exists in the backend in this test, so the average falls back to the unknown
        // text.
        assertEquals(activity.getString(R.string.avg_price_area_unknown), avgPrice.getText().toString());

        location.setText("Nowhere street 99");
        // A search with no match clears the coordinates taken from the fix. Saving then has to
        // fail on coordinates.
        location.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForBackgroundTasks();
        save(activity);
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(activity.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.error_creating_place_coords)));
        // The error is shown and nothing reaches the backend.
        assertEquals(0, ownPlaces().length);
    }

    /** The create screen as the map's add button opens it. */
    private static CreateEditParkingPlaceActivity openCreatePlace() {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        maps.findViewById(R.id.button_add).performClick();
        // getNextStartedActivity takes the intent off the queue, so it is consumed here.
        Intent intent = shadowOf(maps).getNextStartedActivity();
        return Robolectric.buildActivity(CreateEditParkingPlaceActivity.class, intent).setup().get();
    }

    /**
     * Types the text, waits for its suggestions, letting the lookup delay pass, and taps the first
     * one. The drop-down is opened here: Robolectric's windows never count as visible, so the view
     * itself keeps it closed.
     */
    private static void chooseFirstSuggestion(AutoCompleteTextView view, String text, String first)
            throws Exception {
        view.setText(text);
        AppHost.waitFor(() -> {
            // Each poll moves the main looper on by 100 ms, so the delayed lookup runs. Polling
            // continues until the first item is the expected one, not merely any item.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return view.getAdapter().getCount() > 0 && first.equals(view.getAdapter().getItem(0));
        });
        view.showDropDown();
        // The popup is read from the AutoCompleteTextView field named mPopup, the only way to
        // reach its list.
        ListView list = ReflectionHelpers.<ListPopupWindow>getField(view, "mPopup").getListView();
        // Clicking position 0 with a view built by the adapter goes through the view's own
        // item-click handling, as a tap would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    /** Waits until the app's AsyncTasks so far have finished and posted their results. */
    private static void waitForBackgroundTasks() throws Exception {
        // A one-element array, because the anonymous task and the lambda cannot assign a captured
        // local.
        boolean[] done = new boolean[1];
        // AsyncTask's default executor runs tasks one at a time in order. This empty task finishes
        // only after the app's earlier tasks, and its onPostExecute is posted after theirs.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                done[0] = true;
            }
        }.execute();
        AppHost.waitFor(() -> done[0]);
    }

    /**
     * Fills width and height with fixed values and fires the toolbar's save item, as a menu tap
     * would.
     */
    private static void save(CreateEditParkingPlaceActivity activity) {
        ((TextView) activity.findViewById(R.id.place_width)).setText("2.5");
        ((TextView) activity.findViewById(R.id.place_height)).setText("5");
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
    }

    private ParkingPlace[] ownPlaces() throws Exception {
        // Lists the places filtered by search[user_id], with the brackets percent-encoded, using
        // the logged-in user's token.
        return new Gson().fromJson(AppHost.call("GET", "/api/parking_places.json?search%5Buser_id%5D="
                + mUser.getId(), mUser.getAuthToken(), null, null), ParkingPlace[].class);
    }
}
