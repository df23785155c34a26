/*
 * Holds the constant name of the app's cloud-to-device message permission.
 */
package com.tms.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.tms.android.fifteen.two.pstb.permission.C2D_MESSAGE";
    }
}
