/*
 * Shows bookings in three swipeable tabs (this week, this month and all time), each a
 * BookingFragment supplied by an inner FragmentPagerAdapter and labelled by a tab strip bound to
 * the pager. When the user is logged in, creating the screen also sends an order list request
 * through the activity's spice manager. Navigating up returns to the parent map screen in its menu
 * state, reusing the existing instance.
 */
package no.prinerix.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import no.prinerix.R;
import no.prinerix.data.LoginManager;
import no.prinerix.data.entity.Order;
import no.prinerix.network.BaseErrorRequestListener;
import no.prinerix.network.request.OrderListRequest;
import no.prinerix.ui.base.BaseAppActivity;
import no.prinerix.ui.fragment.BookingFragment;

import solutions.rii.bootstrap.util.TimeStartAndEnd;

public class BookingActivity extends BaseAppActivity {
    /**
     * Passes no extras, so the screen needs nothing from the caller.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, BookingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // The adapter must be set before setViewPager, because the tab strip reads the pager's
        // adapter to build its tabs.
        pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        tabStrip.setViewPager(pager);
        // The request is sent only for an authorized session; without one, the tabs still load and
        // no order list is fetched here.
        if (LoginManager.isAuthorized()) {
            getSpiceManager().execute(new OrderListRequest(this),
                    new BaseErrorRequestListener<Order.OrderList>(this) {
                        @Override
                        public void onRequestSuccess(Order.OrderList orderList) {
                        }
                    });
        }
    }

    /**
     * Up returns to the parent with STATE_SWITCHER_SELECTED set to STATE_MENU. SINGLE_TOP with CLEAR_TOP
     * reuses an existing parent instance, delivering the intent to onNewIntent instead of stacking
     * a new copy. This needs a declared parent activity, because super returns null without one.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        Intent intent = super.getSupportParentActivityIntent();
        intent.putExtra(MapsActivity.STATE_SWITCHER_SELECTED, MapsActivity.STATE_MENU);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * Filled when the adapter is constructed, reading string resources from the enclosing
         * activity, so the adapter can only be built once the activity has its context, as it is
         * in onCreate. Its length fixes the tab count and limits positions to 0, 1 and 2.
         */
        private final String[] mTitles = {
                getString(R.string.period_tabs_week),
                getString(R.string.period_tabs_month),
                getString(R.string.period_tabs_total),
        };

        public MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public int getCount() {
            return mTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            // getCount limits positions to 0, 1 and 2, and any other index would fall through and
            // return null. The week and month tabs get start and end bounds from TimeStartAndEnd,
            // while the total tab uses the no-argument factory and gets no period bounds.
            BookingFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = BookingFragment.newInstance(
                            TimeStartAndEnd.beginWeek(),
                            TimeStartAndEnd.endWeek());
                    break;
                case 1:
                    fragment = BookingFragment.newInstance(
                            TimeStartAndEnd.beginMonth(),
                            TimeStartAndEnd.endMonth());
                    break;
                case 2:
                    fragment = BookingFragment.newInstance();
                    break;
            }
            return fragment;
        }

    }
}
