// Stand-in for the GCM client library (not served by any registry): only the members this app calls.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Registration helpers. The push server can't be reached here: register asks nothing of
 * anyone, and an id is stored only when a REGISTRATION broadcast brings one (see
 * GCMBaseIntentService).
 */
public final class GCMRegistrar {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    private static final String PREFS = "gcm";
    private static final String PREF_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * Pushes arrive as a plain broadcast, which every device can take: nothing to check.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Throws IllegalStateException when no receiver of this app takes the RECEIVE broadcast.
     */
    public static void checkManifest(Context context) {
        Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
        if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty()) {
            throw new IllegalStateException("No receiver for " + ACTION_RECEIVE);
        }
    }

    /**
     * The stored registration id, "" when there is none.
     */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREF_REG_ID, "");
    }

    /**
     * Would ask the push server for an id, which then comes back as a REGISTRATION broadcast.
     * No server is reached here, so nothing happens.
     */
    public static void register(Context context, String... senderIds) {
    }

    /**
     * Forgets the stored registration id.
     */
    public static void unregister(Context context) {
        storeRegistrationId(context, "");
    }

    static void storeRegistrationId(Context context, String registrationId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(PREF_REG_ID, registrationId).commit();
    }
}
