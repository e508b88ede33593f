/*
 * Exposes one permission name as a compile-time string constant under a nested permission class.
 */
package de.greenrobot.event;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.norraria.android.backupgenie.permission.C2D_MESSAGE";
    }
}
