/*
 * Robolectric tests for the owner's parking place screens: the list of own places, the create/edit
 * screen with validation, location from extras or the GPS helper, a gallery photo and the area's
 * average price, plus delete and share. setUp starts a fresh backend stub and logs the owner in.
 * Results are checked by reading the owner's places back from the backend with ownPlaces. The
 * Gallery provider stands in for the media store, so a picked image resolves to the temporary file
 * in sPhoto.
 */
package no.prinerix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.File;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class OwnParkingPlacesTest {

    /**
     * Static because Robolectric creates the Gallery instance itself. It must be set before the
     * gallery result is delivered.
     */
    private static File sPhoto;

    /** The media store as far as the gallery's answer needs it: the picked image's file. */
    public static class Gallery extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the uri or projection, the answer is one row holding the temp file's path
            // in the DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {sPhoto.getAbsolutePath()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // True reports the provider as loaded. The remaining methods do nothing.
            return true;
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

    private BackendStub mBackend;
    private User mUser;

    @Before
    public void setUp() throws Exception {
        mBackend = AppHost.startBackend();
        AppHost.bindApiSpiceService();
        // mUser is the owner of every place the tests create for themselves.
        mUser = AppHost.logIn("owner@example.com", "Ola");
    }

    @After
    public void tearDown() {
        // Clears the places URL that the add-button test sets, so later tests do not pick it up.
        System.clearProperty("prinerix.places.url");
        mBackend.stop();
    }

    @Test
    public void listShowsOwnPlacesAndTapOpensEditor() throws Exception {
        AppHost.createPlace(mUser.getAuthToken(), place("Storgata 1", 59.91, 10.75));
        // A place of another user must not appear, which is why the wait below is for exactly one
        // row.
        AppHost.createPlace(AppHost.signUp("other@example.com", "Kari").getAuthToken(), place("Other 2", 59.9, 10.7));

        ParkingPlaceListActivity activity = Robolectric.buildActivity(ParkingPlaceListActivity.class).setup().get();
        final ListView list = ((ParkingPlaceListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.parkingplace_list)).getListView();
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        // Row 0 is Storgata 1, which the editor receives as the "parking_place" extra.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateEditParkingPlaceActivity.class.getName(), next.getComponent().getClassName());
        ParkingPlace opened = next.getParcelableExtra("parking_place");
        assertEquals("Storgata 1", opened.getAddress());
    }

    @Test
    public void createWithGalleryPhotoAsksForSlotsAndSwitchesToEdit() throws Exception {
        // west of Greenwich and south of the equator: both coordinates negative
        CreateEditParkingPlaceActivity activity = openCreate(-33.87, -70.65);
        // Clicking the toolbar opens a dialog whose item 1 starts the activity answered below with
        // the gallery pick.
        activity.findViewById(R.id.toolbar).performClick();
        ListView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(1, null, items), 1, 1);
        // The file is created before the provider is registered and the result arrives, so the
        // query can return its path.
        sPhoto = File.createTempFile("place", ".jpg");
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // A width of 2.5 m must be saved as 250 cm.
        fill(activity, "Avenida 1", "2.5", "5");
        save(activity);

        // The wait ends once the time_slots view exists. The dialog shown at that point is
        // checked.
        AppHost.waitFor(() -> activity.findViewById(R.id.time_slots) != null);
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.success_creating_place), ask.getContentView().getText().toString());
        // The owner has only this place, so it is element 0.
        ParkingPlace created = ownPlaces()[0];
        assertEquals(250, created.getWidthInCm().intValue());
        assertEquals(-70.65, created.getLongitude(), 1e-9);
        assertNotNull(created.getPhoto().getOriginal());

        // Confirming opens the time slots of the new place, identified by its backend id.
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimeSlotListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(created.getId().longValue(), next.getLongExtra("parking_place_id", 0));
    }

    @Test
    public void createRefusesMissingFieldsBadNumbersAndNoLocation() throws Exception {
        CreateEditParkingPlaceActivity activity = openCreate(59.91, 10.75);
        // With every field empty, the error lands on the location field.
        save(activity);
        assertEquals(activity.getString(R.string.error_field_required),
                ((MaterialAutoCompleteTextView) activity.findViewById(R.id.location)).getError());

        // "2.5.1" is not a number, so the width field shows the number error.
        fill(activity, "Storgata 1", "2.5.1", "5");
        save(activity);
        assertEquals(activity.getString(R.string.error_field_integer),
                ((MaterialEditText) activity.findViewById(R.id.place_width)).getError());

        // Passing (0, 0) adds no location extras, so the screen has no location. A length of ".5"
        // is accepted.
        activity = openCreate(0, 0);
        fill(activity, "Storgata 1", "2.5", ".5");
        save(activity);
        // Running the main looper lets the snackbar appear before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.error_creating_place_coords), snack(activity));
        assertEquals(0, ownPlaces().length);
    }

    @Test
    public void addButtonOpensCreateWhichTakesLocationFromHelperAfterGpsSettings() throws Exception {
        // Points the places lookup at the stub. tearDown clears it.
        System.setProperty("prinerix.places.url", mBackend.url());
        ParkingPlaceListActivity list = Robolectric.buildActivity(ParkingPlaceListActivity.class).setup().get();
        list.findViewById(R.id.button_add).performClick();
        CreateEditParkingPlaceActivity activity = Robolectric.buildActivity(CreateEditParkingPlaceActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the location helper must first ask to turn it on.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        // GPS is off: the helper asks to turn it on, and asks for a fix when the settings screen returns
        TextView field = (TextView) activity.findViewById(R.id.location);
        // An ACTION_UP at the field's right edge, 10 px down, opens the helper's dialog.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getRight(), 10, 0));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // GPS is enabled again before the settings screen "returns", with a cancel result.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.93);
        fix.setLongitude(10.71);
        // The simulated fix at 59.93 is what the saved place must carry, since no location extras
        // were given.
        shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        fill(activity, "Kirkeveien 5", "2", "4");
        save(activity);

        AppHost.waitFor(() -> ownPlaces().length == 1);
        assertEquals(59.93, ownPlaces()[0].getLatitude(), 1e-9);
    }

    @Test
    public void showsAveragePriceOfTheArea() throws Exception {
        // place() prices this at 100, and the second place is set to 200, so the area average is
        // 150.
        AppHost.createPlace(mUser.getAuthToken(), place("Storgata 1", 59.91, 10.75));
        ParkingPlace dear = place("Storgata 3", 59.911, 10.751);
        dear.setDailyPrice(200f);
        AppHost.createPlace(mUser.getAuthToken(), dear);

        // The screen opens close to both places, at 59.912, 10.752.
        CreateEditParkingPlaceActivity activity = openCreate(59.912, 10.752);
        TextView avg = (TextView) activity.findViewById(R.id.avg_price);
        AppHost.waitFor(() -> avg.length() > 0);
        // The expected text is the resource formatted with "NOK" and 150f.
        assertEquals(activity.getString(R.string.avg_price_area, "NOK", 150f), avg.getText().toString());
    }

    @Test
    public void editSendsUpdateAndCloses() throws Exception {
        CreateEditParkingPlaceActivity activity = openEdit();
        // A width of 3 m is saved as 300 cm.
        fill(activity, "Storgata 1", "3", "5");
        save(activity);

        AppHost.waitFor(activity::isFinishing);
        assertEquals(300, ownPlaces()[0].getWidthInCm().intValue());
        // The snackbar is still found after the activity starts finishing.
        assertEquals(activity.getString(R.string.success_updating_place), snack(activity));
    }

    @Test
    public void deleteAsksSendsAndCloses() throws Exception {
        CreateEditParkingPlaceActivity activity = openEdit();
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_delete, 0);
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.place_delete_alert), ask.getContentView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();

        AppHost.waitFor(activity::isFinishing);
        assertEquals(0, ownPlaces().length);
    }

    @Test
    public void shareCarriesOwnerText() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // A fake mail activity resolves ACTION_SEND text/plain, giving the share item one target.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.mail";
        target.activityInfo.name = "com.example.mail.Compose";
        target.activityInfo.applicationInfo = new ApplicationInfo();
        target.activityInfo.applicationInfo.packageName = "com.example.mail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, target);
        CreateEditParkingPlaceActivity activity = openEdit();

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The share item's action provider fills this submenu with targets, and item id 0 is then
        // performed.
        SubMenu targets = menu.addSubMenu("targets");
        MenuItemCompat.getActionProvider(menu.findItem(R.id.menu_item_share)).onPrepareSubMenu(targets);
        targets.performIdentifierAction(0, 0);

        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.mail", shared.getComponent().getPackageName());
        // The shared text starts with the owner's share string.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.share_owner)));
    }

    private CreateEditParkingPlaceActivity openEdit() throws Exception {
        // The place is saved through the backend first, so the edit screen opens with a place that
        // has an id.
        ParkingPlace saved = AppHost.createPlace(mUser.getAuthToken(), place("Storgata 1", 59.91, 10.75));
        return Robolectric.buildActivity(CreateEditParkingPlaceActivity.class, CreateEditParkingPlaceActivity
                .getStartIntent(RuntimeEnvironment.getApplication(), saved)).setup().get();
    }

    /** The create screen as the map's add button opens it, with the map's location. */
    private static CreateEditParkingPlaceActivity openCreate(double lat, double lon) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CreateEditParkingPlaceActivity.class);
        // Any latitude of 0 leaves out both extras, even when the longitude is not 0.
        if (lat != 0) {
            start.putExtra("location_lat", lat).putExtra("location_lon", lon);
        }
        return Robolectric.buildActivity(CreateEditParkingPlaceActivity.class, start).setup().get();
    }

    private ParkingPlace[] ownPlaces() throws Exception {
        // search[user_id] is URL-encoded. Only mUser's places are returned, parsed into an array.
        return new Gson().fromJson(AppHost.call("GET", "/api/parking_places.json?search%5Buser_id%5D="
                + mUser.getId(), mUser.getAuthToken(), null, null), ParkingPlace[].class);
    }

    private static String snack(Activity activity) {
        // The snackbar is looked up by its tag. Null means none is shown.
        View bar = activity.findViewById(android.R.id.content).findViewWithTag("com.kenny.snackbar.SnackBar");
        return bar == null ? null : ((TextView) bar).getText().toString();
    }

    private static void fill(Activity activity, String address, String width, String length) {
        type(activity, R.id.location, address);
        type(activity, R.id.place_width, width);
        // The length goes into the place_height field.
        type(activity, R.id.place_height, length);
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void save(CreateEditParkingPlaceActivity activity) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
    }

    private static ParkingPlace place(String address, double lat, double lon) {
        ParkingPlace p = new ParkingPlace();
        p.setAddress(address);
        p.setLatitude(lat);
        p.setLongitude(lon);
        // Every helper place is 2.5 × 5 m with a daily price of 100.
        p.setWidthInM(2.5f);
        p.setLengthInM(5f);
        p.setDailyPrice(100f);
        return p;
    }
}
