/*
 * Holds the app's custom permission name as a string constant.
 */
package no.prinerix;

public final class Manifest {
    public static final class permission{
        public static final String C2D_MESSAGE="no.prinerix.permission.C2D_MESSAGE";
    }
}
