// Stand-in for the GCM client library (not served by any registry): only the members this app calls.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Handles the intents that GCMBroadcastReceiver passes on: a RECEIVE intent is a push message,
 * a REGISTRATION intent carries the outcome of register/unregister.
 */
public abstract class GCMBaseIntentService extends IntentService {

    /**
     * The sender ids are what a registration would be made for; no server is reached here.
     */
    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
            onMessage(this, intent);
        } else if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");
            if (error != null) {
                onError(this, error);
            } else if (unregistered != null) {
                GCMRegistrar.storeRegistrationId(this, "");
                onUnregistered(this, unregistered);
            } else if (registrationId != null) {
                GCMRegistrar.storeRegistrationId(this, registrationId);
                onRegistered(this, registrationId);
            }
        }
    }
}
