/*
 * Application subclass that stores itself in a static field when constructed, so the static
 * accessors return the running instance. onCreate sets the debug flag from the manifest's
 * debuggable bit. It then installs a shared WebSession built from a string-resource endpoint and
 * initialises it. The class also keeps the last pause time and opens the passcode screen when the
 * session has a passcode enabled. It creates one SharedWorker on first request and reuses it.
 */
package com.norraria;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.norraria.lib.R;
import com.norraria.lib.activity.PasscodeActivity;
import com.norraria.lib.web.WebSession;
import com.norraria.util.ALog;

public class GridApplication extends Application {

    private static GridApplication instance;
    public static long PASSCODE_TIMEOUT = 3000l;
    private SharedWorker mSharedWorker;

    private long timeOfLastPause = 0l;

    public boolean isDebugging()
    {
        return isDebug;
    }

    private boolean isDebug = false;
    private boolean demoMode = false;

    public boolean isDemoMode() {
        // Demo mode needs both a debuggable build and the demoMode field set.
        return (isDebugging() && demoMode);
    }

    public GridApplication() {
        // The instance is set only here, so currentApp and getGlobalContext return null until the
        // framework has constructed the application.
        instance = this;
    }

    public static GridApplication currentApp() {
        return instance;
    }

    public static Context getGlobalContext()
    {
        return instance;
    }

    public void onCreate() {
        super.onCreate();

        ALog.outAll("updates");
        // Non-zero after masking means the installed package carries the debuggable flag.
        isDebug = (0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        WebSession websess =  new WebSession(getResources().getString(R.string.server_endpoint_dev),getApplicationContext());
        // The session must be registered as shared before getInstance() is called, or initialise
        // would run on whatever instance was there before.
        WebSession.setSharedSession(websess);
        WebSession.getInstance().initialise();
    }

    public long getTimeOfLastPause() {
        return timeOfLastPause;
    }

    public void setTimeOfLastPause(long timeOfLastPause) {
        ALog.out(""+timeOfLastPause);
        this.timeOfLastPause = timeOfLastPause;
    }

    public void presentPassCode(Context currentContext) {

        if (WebSession.getInstance().passcodeEnabled()) {

            Intent i = new Intent(currentContext, PasscodeActivity.class);
            // SINGLE_TOP keeps a second passcode screen from stacking when one is already on top.
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            currentContext.startActivity(i);
        }

    }

    public SharedWorker getSharedWorker() {
        // The worker is built on the first call with the application context and returned
        // unchanged afterwards.
        if ( mSharedWorker == null) {
            mSharedWorker = new SharedWorker(getGlobalContext());
        }


        return mSharedWorker;
    }
}
