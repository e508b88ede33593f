package com.norraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.norraria.lib.R;
import com.norraria.lib.activity.LoginActivity;
import com.norraria.lib.activity.Settings;
import com.norraria.lib.web.WebSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** A request answered with 401 signs out to the login screen. */
public class SessionExpiryJobTest extends JobTest {

    @Test
    public void aRequestAnsweredWith401SignsOutToTheLoginScreen() {
        signIn();
        server.expireSessions();

        // Settings asks for usage and licences on opening; the server no longer knows the token.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Intent started = awaitStarted(settings);
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(settings.getString(R.string.session_has_expired), ShadowToast.getTextOfLatestToast());
        assertFalse(WebSession.getInstance().isLoggedIn());
    }
}
