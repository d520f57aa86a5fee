/*
 * Edits a booking period held in two shared Calendar objects. Click listeners open a time or date
 * picker seeded from the start or end calendar and write the chosen fields back into that
 * calendar. correctDates then keeps the period out of the past and at least TIME_INTERVAL minutes
 * long. The corrected start and end are reported as formatted strings through
 * OnDateTimeSetListener. The calendars are changed in place, so the caller and every listener
 * built on the same pair see each change.
 */
package no.prinerix.ui;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import no.prinerix.R;
import no.prinerix.ui.base.BaseAppActivity;

import solutions.rii.bootstrap.util.Formatter;
import solutions.rii.bootstrap.util.Toaster;

public class DateTimePicker {
    public static final int TIME_INTERVAL = 30; // minutes
    /**
     * 30 minutes times 60 times 1000 gives 1,800,000 ms.
     */
    private static final int TIME_INTERVAL_IN_MILLIS = TIME_INTERVAL * 60 * 1000;

    /**
     * Moves the start to the next quarter hour and sets the end TIME_INTERVAL later. A time
     * already on a quarter still advances: minute 15 gives 15 - 0 = 15 and becomes 30, and minute
     * 7 gives 8 and becomes 15. Seconds and milliseconds are left as they were.
     */
    public static void roundToNextQuarter(Calendar calendarStart, Calendar calendarEnd) {
        int minutesNow = calendarStart.get(Calendar.MINUTE);
        int roundUp = 15 - minutesNow % 15;
        // At minute 50 this is 60, which a lenient Calendar (the default) rolls into minute 0 of
        // the next hour.
        int roundedMinutes = roundUp + minutesNow;
        calendarStart.set(Calendar.MINUTE, roundedMinutes);
        // The end is copied from the already rounded start, so the two stay exactly TIME_INTERVAL
        // apart.
        calendarEnd.setTime(calendarStart.getTime());
        calendarEnd.add(Calendar.MINUTE, TIME_INTERVAL);
    }

    private static void correctDates(BaseAppActivity activity,
                                        Calendar calendarStart, Calendar calendarEnd,
                                        boolean isStart) {
        // Taken before any reset but read only in the second branch, where neither calendar has
        // changed yet.
        long diff = calendarEnd.getTimeInMillis() - calendarStart.getTimeInMillis();
        long now = System.currentTimeMillis();
        // The end must be at least TIME_INTERVAL after now and the start no earlier than now. If
        // either check fails, both calendars are rebuilt from the current time and no toast is
        // shown.
        if (calendarEnd.getTimeInMillis() < now + TIME_INTERVAL_IN_MILLIS
                || calendarStart.getTimeInMillis() < now) {
            // Dates in the past: reset to the next quarter from now
            calendarStart.setTimeInMillis(now + DateUtils.MINUTE_IN_MILLIS);
            roundToNextQuarter(calendarStart, calendarEnd);
        } else if (diff < TIME_INTERVAL_IN_MILLIS) {
            // When the period is too short, the calendar the user did not edit moves so the gap is
            // exactly TIME_INTERVAL: with start 10:00 and the end set to 10:20, the start moves
            // back to 9:50. Because the end already passed the past check, a start moved back this
            // way stays at or after now.
            showErrorTimeToast(activity);
            if (isStart) {
                calendarEnd.setTimeInMillis(calendarStart.getTimeInMillis() + TIME_INTERVAL_IN_MILLIS);
            } else {
                calendarStart.setTimeInMillis(calendarEnd.getTimeInMillis() - TIME_INTERVAL_IN_MILLIS);
            }
        }
    }

    private static void showErrorTimeToast(Activity activity) {
        Toaster.showShort(activity, R.string.map_error_time_corrected);
    }

    /**
     * Both strings are time-formatted when they come from the time picker and date-formatted when
     * they come from the date picker.
     */
    public interface OnDateTimeSetListener {
        void onDateTimeSet(String start, String end);
    }

    /**
     * One listener is bound per field. isStart picks which calendar the dialog edits, while
     * correction and reporting always use both.
     */
    public static class OnFilterTimeClickListener implements View.OnClickListener {
        private static final String TAG = "TimePicker";
        private final OnDateTimeSetListener mListener;
        private final boolean mIsStart;
        private Calendar mTimeStart;
        private Calendar mTimeEnd;
        private final BaseAppActivity mActivity;

        public OnFilterTimeClickListener(BaseAppActivity activity, Calendar start, Calendar end,
                                         boolean isStart, OnDateTimeSetListener onDateTimeSetListener) {
            mActivity = activity;
            mTimeStart = start;
            mTimeEnd = end;
            mIsStart = isStart;
            mListener = onDateTimeSetListener;
        }

        @Override
        public void onClick(View v) {
            Calendar calendar = mIsStart ? mTimeStart : mTimeEnd;
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // The picker opens on the selected calendar's current hour and minute, and TAG names
            // the dialog fragment in the activity's support fragment manager.
            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(RadialPickerLayout radialPickerLayout, int hour, int minute) {
                            Calendar cal = mIsStart ? mTimeStart : mTimeEnd;
                            cal.set(Calendar.HOUR_OF_DAY, hour);
                            cal.set(Calendar.MINUTE, minute);
                            // Runs after the fields are set, so a chosen time that lands in the
                            // past or too close to the other end is corrected before it is
                            // reported.
                            correctDates(mActivity, mTimeStart, mTimeEnd, mIsStart);
                            mListener.onDateTimeSet(
                                    Formatter.TIME_FORMAT.format(mTimeStart.getTime()),
                                    Formatter.TIME_FORMAT.format(mTimeEnd.getTime()));
                        }
                    }, hour, minute, false, false);
            // Show to Fragment
            timePickerDialog.show(mActivity.getSupportFragmentManager(), TAG);
        }
    }
    /**
     * Follows the same flow as the time listener but for year, month and day, leaving the hour and
     * minute of the edited calendar unchanged.
     */
    public static class OnFilterDateClickListener implements View.OnClickListener {
        private static final String TAG = "DatePicker";
        private final OnDateTimeSetListener mListener;
        private final boolean mIsStart;
        private Calendar mTimeStart;
        private Calendar mTimeEnd;
        private final BaseAppActivity mActivity;

        public OnFilterDateClickListener(BaseAppActivity activity, Calendar start, Calendar end,
                                         boolean isStart, OnDateTimeSetListener onDateTimeSetListener) {
            mActivity = activity;
            mTimeStart = start;
            mTimeEnd = end;
            mIsStart = isStart;
            mListener = onDateTimeSetListener;
        }

        @Override
        public void onClick(View v) {
            Calendar calendar = mIsStart ? mTimeStart : mTimeEnd;
            int year = calendar.get(Calendar.YEAR);
            // The zero-based Calendar month is passed to the dialog unchanged and written back
            // unchanged in onDateSet.
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dialog = DatePickerDialog.newInstance(
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int dayOfMonth) {
                            Calendar cal = mIsStart ? mTimeStart : mTimeEnd;
                            // Calendar.set defers recomputation until the next read, so the three
                            // fields are resolved together when correctDates reads the time.
                            cal.set(Calendar.YEAR, year);
                            cal.set(Calendar.MONTH, month);
                            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                            correctDates(mActivity, mTimeStart, mTimeEnd, mIsStart);
                            mListener.onDateTimeSet(
                                    Formatter.DATE_FORMAT.format(mTimeStart.getTime()),
                                    Formatter.DATE_FORMAT.format(mTimeEnd.getTime()));
                        }
                    }, year, month, day, false);
            // Show to Fragment
            dialog.show(mActivity.getSupportFragmentManager(), TAG);
        }
    }
}
