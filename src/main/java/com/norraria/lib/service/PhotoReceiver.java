/*
 * A broadcast receiver that logs each intent it receives; it also holds a static handler and a
 * runnable that starts a sync through SyncService's backup controller.
 */
package com.norraria.lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.norraria.util.ALog;

public class PhotoReceiver extends BroadcastReceiver {

    /**
     * One minute in milliseconds (60000).
     */
    private static final int DELAY_MILLIS = 1 * 60 * 1000;
    private static final Handler mHandler;
    private static Runnable mRunnable;

    static {
        mHandler = new Handler();
        mRunnable = new Runnable() {

            @Override
            public void run() {
                ALog.out();
                SyncService.getBackupController().startSync(true);
            }
        };

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ALog.out(intent.toString());
    }

}
