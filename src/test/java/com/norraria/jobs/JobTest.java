package com.norraria.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cloudstub.CloudServer;

import com.norraria.lib.R;
import com.norraria.lib.activity.HomeActivity;
import com.norraria.lib.activity.LoginActivity;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.web.WebSession;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

/**
 * Base of the job tests: the app (GridApplication, from the manifest) talks to the server stand-in on the port that
 * server_endpoint_dev names; a person's steps are driven through the app's own screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    protected static final String EMAIL = "ann@example.com";
    protected static final String PASSWORD = "secret1";

    protected CloudServer server;

    @Before
    public void startServer() throws Exception {
        String endpoint = RuntimeEnvironment.getApplication().getString(R.string.server_endpoint_dev);
        server = CloudServer.start(Uri.parse(endpoint).getPort());
        server.addUser(EMAIL, PASSWORD, WebSession.getPartnerID());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Each test is one run of the app. Robolectric keeps statics between tests, so the process-wide bus goes here with
     * the run: screens a test left open stay subscribed to it and would take the next test's dialog events.
     */
    @After
    public void dropBus() throws Exception {
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    /** Runs the main looper, where requests post their answers, until the condition holds or 20 s pass. */
    protected static boolean await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** Waits for the activity to start another one and returns that intent (null after 20 s). */
    protected static Intent awaitStarted(Activity from) {
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Signs in as a person does and returns the intent the login screen starts Home with. The login screen finishes
     * itself then; here it goes through pause, stop and destroy as the system takes it down, so it no longer takes the
     * bus's dialog events.
     */
    protected static Intent logIn() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.et_username)).setText(EMAIL);
        ((EditText) login.get().findViewById(R.id.et_password)).setText(PASSWORD);
        login.get().findViewById(R.id.btn_login).performClick();
        Intent home = awaitStarted(login.get());
        login.pause().stop().destroy();
        return home;
    }

    /** Signs in as a person does and opens Home. */
    protected static ActivityController<HomeActivity> openHome() {
        return Robolectric.buildActivity(HomeActivity.class, logIn()).setup();
    }

    /** Selects Home's Sync folder tab and waits until its root lists the given number of children. */
    protected static FolderBrowseFragment syncTab(HomeActivity home, int count) {
        home.getSupportActionBar().setSelectedNavigationItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        FolderBrowseFragment sync = (FolderBrowseFragment) home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.sync_tab));
        assertTrue(await(() -> sync.getRootResource() != null && sync.getRootResource().getChildren().size() == count));
        return sync;
    }

    /** Taps the dialog's button that shows the given label. */
    protected static void press(DialogFragment dialog, String label) {
        ViewGroup panel = (ViewGroup) dialog.getView().findViewById(R.id.sdl__button_panel);
        for (int i = 0; i < panel.getChildCount(); i++)
            if (label.equals(((TextView) panel.getChildAt(i)).getText().toString())) panel.getChildAt(i).performClick();
    }

    /** Signs in as a person does and returns the Home screen that the login screen starts. */
    protected HomeActivity signIn() {
        return openHome().get();
    }
}
