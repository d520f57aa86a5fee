package solutions.rii.bootstrap.util;

public class ColorUtils {
    public static String colorToHex(int color) {
        // Drops the alpha and keeps six hex digits: 0xFF3366CC gives "#3366cc", 0x000000FF gives
        // "#0000ff".
        return String.format("#%06x", color & 0xFFFFFF);
    }
}
