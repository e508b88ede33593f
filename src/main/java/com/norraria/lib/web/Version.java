/*
 * Parses a dotted version string into numbers and tells whether another version is newer.
 */
package com.norraria.lib.web;

import com.norraria.util.ALog;

public class Version {
    int major;
    int minor;
    int build;
    int partner;

    public static Version versionFromString(String v) {
        ALog.out();
        if (v == null) {
            return null;
        }
        ALog.out(v);
        String[] components = v.split("\\.");
        ALog.out(components.length + "");
        if (components.length != 4) {
            return null;
        }

        Version version = new Version();

        try {
            ALog.out();
            version.major = Integer.parseInt(components[0]);
            ALog.out();
            version.minor = Integer.parseInt(components[1]);
            ALog.out();
            version.build = Integer.parseInt(components[3]);
        } catch (Exception e) {
            return null;
        }

        return version;
    }

    /**
     * True when the argument is newer, comparing major, then minor, then build; receiver 1.2.4 and
     * argument 1.3.0 give true.
     */
    public boolean versionIsGreaterThanReceiver(Version v) {
        return ((v.major > major) || (v.major == major && v.minor > minor) ||
                (v.major == major && v.minor == minor && v.build > build));
    }
}
