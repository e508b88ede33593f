/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.norraria.android.backupgenie;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.norraria.android.backupgenie.permission.C2D_MESSAGE";
    }
}
