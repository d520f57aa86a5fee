/*
 * Shows renters in three tabs, for the current week, the current month and all time, each tab
 * being a RentersFragment. A tab strip is bound to a ViewPager. The pager's adapter creates each
 * fragment with that period's bounds from TimeStartAndEnd; the all-time tab gets no bounds.
 * onCreate also executes a RentersListRequest through the spice manager.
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
import no.prinerix.data.entity.Order;
import no.prinerix.network.BaseErrorRequestListener;
import no.prinerix.network.request.RentersListRequest;
import no.prinerix.ui.base.BaseAppActivity;
import no.prinerix.ui.fragment.RentersFragment;

import solutions.rii.bootstrap.util.TimeStartAndEnd;

public class RentersActivity extends BaseAppActivity {

    /**
     * Starts the screen with no extras.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, RentersActivity.class));
    }

    /**
     * Up navigation reuses the existing parent instance (clear top, single top) and passes
     * STATE_SWITCHER_SELECTED = STATE_MENU to it.
     */
    @Override
    public Intent getSupportParentActivityIntent() {
        final Intent supportParentActivityIntent = super.getSupportParentActivityIntent();
        supportParentActivityIntent.putExtra(MapsActivity.STATE_SWITCHER_SELECTED, MapsActivity.STATE_MENU);
        supportParentActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return supportParentActivityIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_renters);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // The tab strip reads its labels from getPageTitle, so it must be bound after the adapter
        // is set.
        pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        tabs.setViewPager(pager);
        final RentersListRequest request = new RentersListRequest(this);
        getSpiceManager().execute(request, new BaseErrorRequestListener<Order.OrderList>(this) {
            @Override
            public void onRequestSuccess(final Order.OrderList orderList) {

            }
        });
    }

    private class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * The three titles also fix the page count, so positions run from 0 to 2 and match the
         * cases in getItem.
         */
        private final String[] mTitles;

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
            mTitles = new String[]{
                    getString(R.string.period_tabs_week),
                    getString(R.string.period_tabs_month),
                    getString(R.string.period_tabs_total)
            };
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        @Override
        public int getCount() {
            return mTitles.length;
        }

        /**
         * The pager asks for a fragment only when none exists for that position, so the bounds are
         * computed when the page is first created. Position 0 gets the week bounds and 1 the month
         * bounds. Position 2 gets only its position, with no bounds.
         */
        @Override
        public Fragment getItem(int position) {
            RentersFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = RentersFragment.newInstance(TimeStartAndEnd.beginWeek(), TimeStartAndEnd.endWeek(), position);
                    break;
                case 1:
                    fragment = RentersFragment.newInstance(TimeStartAndEnd.beginMonth(), TimeStartAndEnd.endMonth(), position);
                    break;
                case 2:
                    fragment = RentersFragment.newInstance(position);
                    break;
            }
            return fragment;
        }
    }
}
