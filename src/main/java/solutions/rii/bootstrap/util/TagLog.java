/*
 * Logging entry points with empty bodies, so every call does nothing and IS_D is never read.
 */
package solutions.rii.bootstrap.util;

public class TagLog {

    private static final boolean IS_D = false;

    public static void e(Object currentObj, String s) {
    }

    public static void d(Object currentObj, String s) {
    }

    public static void i(Object currentObj, String s) {
    }
}
