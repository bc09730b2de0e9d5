/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package hu.valrerex.durex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="hu.valrerex.durex.permission.C2D_MESSAGE";
    }
}
