// Stand-in for the GCM client library (not served by any registry): only the members this app calls.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the GCM broadcasts (RECEIVE, REGISTRATION) and passes each on to the intent service
 * that getGCMIntentServiceClassName names.
 */
public abstract class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        intent.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(intent);
    }

    protected abstract String getGCMIntentServiceClassName(Context context);
}
