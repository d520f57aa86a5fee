package solutions.rii.bootstrap.util;

public class ColorUtils {
    public static String colorToHex(int color) {
        // Drops the first two hex digits (alpha): 0xFF3366CC gives "#3366CC".
        return "#" + Integer.toHexString(color).substring(2);
    }
}
