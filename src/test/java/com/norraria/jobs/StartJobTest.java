/*
 * Checks the launcher screen: signed out it starts nothing and stays on login; once signed in,
 * opening it again starts Home right away.
 */
package com.norraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.norraria.lib.activity.HomeActivity;
import com.norraria.lib.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher screen. */
public class StartJobTest extends JobTest {

    @Test
    public void signedOutShowsLoginAndSignedInGoesStraightHome() {
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // No session, so nothing is started.
        assertNull(shadowOf(first).getNextStartedActivity());

        assertNotNull(signIn());
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A signed-in session makes the login screen start Home straight away.
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
