/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.norrerix.clinicalsense;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.norrerix.clinicalsense.permission.C2D_MESSAGE";
    }
}
