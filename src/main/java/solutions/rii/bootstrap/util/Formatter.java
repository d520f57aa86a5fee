/*
 * Shared date, time and price formats. Prices are formatted with two decimals in the default
 * locale and parsed back with a DecimalFormat.
 */
package solutions.rii.bootstrap.util;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Formatter {
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("h:mm a", Locale.getDefault());
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("d MMM yyy", Locale.getDefault());
    public static final String PRICE_FORMAT = "%.2f %s";
    public static final String SIMPLE_PRICE_FORMAT = "%.2f";

    private static final DecimalFormat PRICE_DECIMAL_FORMAT = new DecimalFormat("0.##");

    /**
     * For example, ("EUR", 3.456f) gives "3.46 EUR" in a locale that uses a dot as the decimal
     * separator.
     */
    public static String formatPrice(String currencyCode, float val) {
        return String.format(PRICE_FORMAT, val, currencyCode);
    }

    public static String formatPrice(float val) {
        return String.format(SIMPLE_PRICE_FORMAT, val);
    }

    /**
     * Reads the leading number and ignores any text after it, so "12.5 EUR" gives 12.5f with a dot
     * separator. Text with no leading number, such as "abc", throws ParseException.
     */
    public static float parsePrice(String value) throws ParseException {
        return PRICE_DECIMAL_FORMAT.parse(value).floatValue();
    }
}
