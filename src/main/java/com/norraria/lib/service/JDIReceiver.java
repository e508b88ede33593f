/*
 * Routes GCM broadcasts to GCMIntentService by returning that class's fully qualified name, which
 * is also logged.
 */
package com.norraria.lib.service;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.norraria.util.ALog;

public class JDIReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        String packageName = GCMIntentService.class.getName();
        ALog.out(packageName);
        return packageName;
    }
}
