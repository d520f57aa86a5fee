/*
 * Robolectric tests for the renter's bookings screen and the owner's renters screen, each a pager
 * of three list tabs. The first two tests book through the backend stub, open the screen from the
 * map's settings menu, read each tab's texts and check that a click starts PlaceInfoActivity with
 * the clicked order. The third test stops the backend and writes rows straight into the order
 * provider, then checks which rows each period tab shows. It changes the default locale and time
 * zone, so the defaults are saved when the test instance is built and restored in tearDown.
 */
package no.prinerix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import no.prinerix.AppHost;
import no.prinerix.R;
import no.prinerix.data.Projections;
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

import stubs.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class OrderListsTest {

    private BackendStub mBackend;
    /**
     * Captured before any test body runs, so tearDown can undo the UTC zone and first-weekday
     * locale the period test sets.
     */
    private final Locale mLocale = Locale.getDefault();
    private final TimeZone mTimeZone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // A backend stub is started for every test and stopped in tearDown.
        mBackend = AppHost.startBackend();
        AppHost.bindApiSpiceService();
    }

    @After
    public void tearDown() {
        mBackend.stop();
        Locale.setDefault(mLocale);
        TimeZone.setDefault(mTimeZone);
    }

    @Test
    public void bookingsTabsShowTheRentersOrdersUnpaidFirstAndOpenThem() throws Exception {
        User owner = AppHost.signUp("owner@example.no", "Ola");
        User renter = AppHost.logIn("renter@example.no", "Kari");
        // orders[0] is the unpaid order and orders[1] the paid one.
        long[] orders = bookTwice(owner, renter, "Storgata 1");

        BookingActivity activity = openFromMenu(R.string.setting_bookings, BookingActivity.class);
        String waiting = activity.getString(R.string.booking_waiting_for_payments);
        // Each tab is made current in turn and must reach exactly four adapter rows before its
        // texts are read.
        for (int tab = 2; tab >= 0; tab--) {
            List<String> texts = tabTexts(activity, tab, 4);
            // The unpaid order lasts 1h45, so its amount is 1.75 × 20 (the rate given to
            // createSlot) = 35.00 NOK.
            assertEquals(Arrays.asList(waiting, "Kari Hansen", "35.00 NOK", "Storgata 1"), texts.subList(0, 4));
            // The fifth text is not checked. "1,75" is the unpaid order's 1.75 hours, written with
            // a decimal comma.
            assertEquals(Arrays.asList("1,75", activity.getString(R.string.booking_purchased)), texts.subList(5, 7));
        }

        ListView list = tab(activity, 0).getListView();
        // Position 0 is the "waiting for payments" header, so position 1 is the unpaid order,
        // orders[0].
        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaceInfoActivity.class.getName(), opened.getComponent().getClassName());
        Order order = opened.getParcelableExtra("order");
        assertEquals(orders[0], order.getId());
        assertEquals("Storgata 1", order.getParkingPlace().getAddress());
        // The bookings screen marks the order it opens with booking = true.
        assertTrue(opened.getBooleanExtra("booking", false));
    }

    @Test
    public void rentersTabsShowTheSalesWithTheirTotalAndOpenThem() throws Exception {
        User owner = AppHost.logIn("owner@example.no", "Ola");
        User renter = AppHost.signUp("renter@example.no", "Kari");
        long[] orders = bookTwice(owner, renter, "Storgata 1");

        RentersActivity activity = openFromMenu(R.string.setting_renters, RentersActivity.class);
        for (int tab = 2; tab >= 0; tab--) {
            List<String> texts = tabTexts(activity, tab, 4);
            // Each tab's page title is the period name used in its total header.
            String period = ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getPageTitle(tab).toString();
            // The totals add both orders: 1.75 + 1 = 2,75 hours and 35 + 20 = 55.00 NOK. The
            // waiting header follows the total.
            assertEquals(Arrays.asList(activity.getString(R.string.period_total_amount, period), "2,75", "55.00 NOK",
                    activity.getString(R.string.booking_waiting_for_payments)), texts.subList(0, 4));
        }
        ListView list = tab(activity, 0).getListView();
        // Positions 0 and 1 are the total and the waiting header, so position 2 is the unpaid
        // order.
        shadowOf(list).performItemClick(2);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaceInfoActivity.class.getName(), opened.getComponent().getClassName());
        Order order = opened.getParcelableExtra("order");
        assertEquals(orders[0], order.getId());
        assertEquals("Storgata 1", order.getParkingPlace().getAddress());
        // The default of true makes this pass only if the extra is present and false.
        assertEquals(false, opened.getBooleanExtra("booking", true));
    }

    /**
     * The week tab runs from this week's Monday 00:00:00 to the next one, the month tab from the
     * 1st 00:00:00 to the next month's, each with its first second and without the next period's;
     * also where the user's week starts on another day (here today). Both lists show what the
     * provider holds while the backend can't be reached.
     */
    @Test
    public void periodTabsHoldWhatWasBookedFromTheirFirstSecondToTheirLast() throws Exception {
        // The UK calendar in UTC supplies today's date. The week start is computed by hand below,
        // whatever the locale says.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.UK);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The -u-fw- extension sets the first weekday to today's abbreviation, e.g.
        // "en-US-u-fw-wed" on a Wednesday. The expected week still starts on Monday.
        Locale.setDefault(Locale.forLanguageTag("en-US-u-fw-"
                + new SimpleDateFormat("EEE", Locale.US).format(day.getTime()).toLowerCase(Locale.US)));
        // Logging in needs the backend, so it comes before the stop.
        long userId = AppHost.logIn("renter@example.no", "Kari").getId();
        // From here on the lists can only show what is in the provider.
        mBackend.stop();
        // Milliseconds are not reset, but every division by 1000 below drops them.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // (DAY_OF_WEEK + 5) % 7 counts days since Monday: Monday (2) gives 0, Wednesday (4) gives
        // 2, Sunday (1) gives 6.
        long week = day.getTimeInMillis() / 1000 - (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 * 86400L;
        day.set(Calendar.DAY_OF_MONTH, 1);
        long month = day.getTimeInMillis() / 1000;
        day.add(Calendar.MONTH, 1);
        // Tab 0 is the week, tab 1 the month, and tab 2 everything, as half-open ranges [start,
        // end).
        long[][] periods = {{week, week + 7 * 86400}, {month, day.getTimeInMillis() / 1000}, {0, Long.MAX_VALUE}};
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long[] booked = new long[8];
        for (int i = 0; i < 8; i++) {
            // The last second before and the first second of each bound of the week and the month.
            booked[i] = periods[i / 4][i / 2 % 2] - (i % 2 == 0 ? 1 : 0);
            // Ids i+1 and i+101 never collide. The second row has the same time but no user_id.
            resolver.insert(Projections.OrderTableQuery.CONTENT_URI, row(i + 1, booked[i], userId));
            resolver.insert(Projections.OrderTableQuery.CONTENT_URI, row(i + 101, booked[i], null));
        }

        // Both screens are opened directly, without the map menu.
        for (Class<? extends FragmentActivity> type : Arrays.asList(BookingActivity.class, RentersActivity.class)) {
            FragmentActivity activity = Robolectric.buildActivity(type).setup().get();
            for (int tab = 2; tab >= 0; tab--) {
                List<String> shown = new ArrayList<>();
                // A row count of −1 waits only for the adapter, because the number of headers
                // varies by tab.
                for (String text : tabTexts(activity, tab, -1)) {
                    // Addresses carry the booked time, so this keeps only order rows and drops
                    // headers and other texts.
                    if (text.startsWith("booked ")) {
                        shown.add(text);
                    }
                }
                List<String> expected = new ArrayList<>();
                // Only one entry per time is expected, so each screen must show one row of each
                // pair, not both.
                for (long bookedAt : booked) {
                    if (periods[tab][0] <= bookedAt && bookedAt < periods[tab][1]) {
                        expected.add("booked " + bookedAt);
                    }
                }
                // Both lists are sorted, so only membership is compared, not screen order.
                Collections.sort(shown);
                Collections.sort(expected);
                assertEquals(type.getSimpleName() + " tab " + tab, expected, shown);
            }
        }
    }

    private static ContentValues row(long id, long bookedAt, Long userId) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("first_name", "Kari");
        values.put("last_name", "Hansen");
        values.put("address", "booked " + bookedAt);
        values.put("booked_at", bookedAt);
        // The order starts one hour after it was booked and lasts an hour.
        values.put("start_at", bookedAt + 3600);
        values.put("end_at", bookedAt + 7200);
        values.put("amount", 20);
        values.put("currency_code", "NOK");
        values.put("status_for_purchased", 0);
        // A null userId is stored as a null column value.
        values.put("user_id", userId);
        return values;
    }

    /** Books [start+1h, start+2h45) unpaid and [start+4h, start+5h) paid on a new place of the owner. */
    private static long[] bookTwice(User owner, User renter, String address) throws Exception {
        ParkingPlace place = new ParkingPlace();
        place.setLatitude(59.91);
        place.setLongitude(10.75);
        place.setAddress(address);
        place.setDailyPrice(240f);
        long id = AppHost.createPlace(owner.getAuthToken(), place).getId();
        // The next full hour in seconds: at 10:20:30, 10:20:30 floors to 10:00, and adding one
        // hour gives 11:00.
        long start = System.currentTimeMillis() / 1000 / 3600 * 3600 + 3600;
        // A 24-hour slot from start at rate 20, which holds both orders below.
        AppHost.createSlot(owner.getAuthToken(), id, start, start + 24 * 3600, 20);
        long paid = order(renter, id, start + 4 * 3600, start + 5 * 3600);
        // Form body payment_info[identifier]=T1, with the brackets URL-encoded. This marks the
        // first order as purchased.
        AppHost.call("PUT", "/api/orders/" + paid + "/purchase.json", renter.getAuthToken(),
                "application/x-www-form-urlencoded", "payment_info%5Bidentifier%5D=T1".getBytes(StandardCharsets.UTF_8));
        // The unpaid order is created after the purchase but returned first.
        return new long[] {order(renter, id, start + 3600, start + 2 * 3600 + 45 * 60), paid};
    }

    private static long order(User renter, long placeId, long start, long end) throws Exception {
        String json = "{\"parking_place_id\":" + placeId + ",\"start_at\":" + start + ",\"end_at\":" + end + "}";
        // The id comes from the backend's JSON answer, parsed into an Order.
        return new Gson().fromJson(AppHost.call("POST", "/api/orders.json", renter.getAuthToken(),
                "application/json", json.getBytes(StandardCharsets.UTF_8)), Order.class).getId();
    }

    /** Starts the map screen, switches to its menu, clicks the entry and starts what it opens. */
    private static <T extends android.app.Activity> T openFromMenu(int entry, Class<T> type) throws Exception {
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        ((RadioButton) maps.findViewById(R.id.map_switch_settings)).performClick();
        ListView menu = (ListView) maps.findViewById(R.id.settings_list);
        // Every entry whose text equals the string resource is clicked. If none matches, no intent
        // is started and the next lines fail.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(maps.getString(entry))) {
                shadowOf(menu).performItemClick(i);
            }
        }
        Intent intent = shadowOf(maps).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The target is built from the captured intent, so it gets whatever extras the menu put
        // in.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ListFragment tab(FragmentActivity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>". The result
        // is null until that page is created.
        return (ListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + position);
    }

    /** Shows the tab and waits until its list holds rows (sections included), then answers its texts. */
    private static List<String> tabTexts(FragmentActivity activity, int position,
                                         int rows) throws Exception {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position, false);
        // The tab is re-looked up on each poll, because the fragment and its adapter may appear
        // only later.
        AppHost.waitFor(() -> tab(activity, position) != null && tab(activity, position).getListAdapter() != null
                && (rows < 0 || tab(activity, position).getListAdapter().getCount() == rows));
        ListView list = tab(activity, position).getListView();
        // The list is measured and laid out at 480×2000 so it creates child rows whose texts can
        // be collected. Anything below 2000 px is not read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> texts = new ArrayList<>();
        AppHost.visibleTexts(list, texts);
        return texts;
    }
}
