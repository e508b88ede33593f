// Stand-in for the Facebook Android SDK (not served by any registry): only the members this app calls.
package com.facebook;

import android.content.Context;

public final class Settings {

    private Settings() {
    }

    /**
     * Would tell the ad network that the app was installed; this stand-in sends nothing.
     */
    public static void publishInstallAsync(Context context, String applicationId) {
    }
}
