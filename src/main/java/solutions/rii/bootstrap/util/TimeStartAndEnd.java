package solutions.rii.bootstrap.util;

import java.util.Calendar;

public class TimeStartAndEnd {

    /**
     * 7 days is 604800 seconds: from Monday 00:00:00 to the next Monday 00:00:00, which the lists'
     * half-open range leaves out.
     */
    public static final int DURATION_WEEK_IN_SECONDS = 604800; // ((60*60)* 24) * 7;

    /**
     * Epoch seconds at 00:00:00 on Monday of the current week, whatever day the locale starts its
     * weeks on. Dividing by 1000 drops the milliseconds that were never reset.
     */
    public static long beginWeek() {
        Calendar c = Calendar.getInstance();
        c.setFirstDayOfWeek(Calendar.MONDAY);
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
     * Epoch seconds at 00:00:00 after the last day of the current month, one second past its
     * 23:59:59, so the lists' half-open range takes that last second in.
     */
    public static long endMonth(){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        setTimeToEndOfDay(cal);
        return cal.getTimeInMillis()/1000 + 1;
    }

    private static void setTimeToBeginningOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
    }

    private static void setTimeToEndOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
    }
}
