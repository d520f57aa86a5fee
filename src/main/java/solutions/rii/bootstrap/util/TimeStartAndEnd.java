package solutions.rii.bootstrap.util;

import java.util.Calendar;

public class TimeStartAndEnd {

    /**
     * 7 days is 604800 seconds. Minus 2 turns Monday 00:00:01 into Sunday 23:59:59.
     */
    public static final int DURATION_WEEK_IN_SECONDS = 604798; // ((60*60)* 24) * 7 - 2;

    /**
     * Epoch seconds at 00:00:01 on Monday of the current Calendar week. Dividing by 1000 drops the
     * milliseconds that were never reset.
     */
    public static long beginWeek() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        setTimeToBeginningOfDay(c);
        return c.getTimeInMillis() / 1000;
    }

    public static long endWeek() {
        return beginWeek() + DURATION_WEEK_IN_SECONDS;
    }

    public static long beginMonth() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        setTimeToBeginningOfDay(c);
        return c.getTimeInMillis() / 1000;
    }

    /**
     * Epoch seconds at 23:59:59 on the last day of the current month.
     */
    public static long endMonth(){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        setTimeToEndOfDay(cal);
        return cal.getTimeInMillis()/1000;
    }

    private static void setTimeToBeginningOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        // One second past midnight, which the week duration accounts for by subtracting 2.
        calendar.set(Calendar.SECOND, 1);
    }

    private static void setTimeToEndOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
    }
}
