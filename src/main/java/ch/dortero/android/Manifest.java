/*
 * Declares the package's C2D_MESSAGE permission name as a string constant, read as
 * Manifest.permission.C2D_MESSAGE.
 */
package ch.dortero.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ch.dortero.android.permission.C2D_MESSAGE";
    }
}
