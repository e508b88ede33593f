/*
 * Signs in through WebSession against a CloudServer that is started on a free local port, with one
 * account added before each test. The listener only records the name of the last sign-in callback
 * in outcome, so each test waits until outcome is no longer null. A correct password must end in
 * loginSuccess with an access token and then an expired licence; a wrong password must end in
 * loginFailed with no token.
 */
package com.norraria.lib.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cloudstub.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Sign-in through the app's WebSession against the cloud service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private CloudServer server;
    private WebSession session;
    private String outcome;

    @Before
    public void setUp() throws Exception {
        server = CloudServer.start(0);
        // The base URL ends in /api/ because CloudServer answers only POSTs under that path, and
        // getPort gives the port the server chose for 0.
        session = new WebSession("http://127.0.0.1:" + server.getPort() + "/api/", RuntimeEnvironment.getApplication());
        WebSession.setSharedSession(session);
        session.setListener(new WebSession.WebSessionListener() {
            public void loginSuccess() { outcome = "loginSuccess"; }
            public void loginFailed() { outcome = "loginFailed"; }
            public void signupFailed() { outcome = "signupFailed"; }
            public void sessionIsInvalid() { }
        });
        // The account carries the session's partner ID, because CloudServer's
        // partner/configuration/details answers only for a partner_id that some user holds.
        server.addUser("ann@example.com", "right", WebSession.getPartnerID());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper (where the requests post their answers) until the condition holds or 20 s pass. */
    private void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // On timeout the loop just ends without failing and leaves the asserts that follow to
        // report it; the short sleep gives the server threads time to answer.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void signInStoresTheTokenAndTheRefusedLicence() throws Exception {
        session.validateWithCredentials("ann@example.com", "right");
        await(() -> outcome != null);
        assertEquals("loginSuccess", outcome);
        assertNotNull(session.getAccessToken());

        // A second wait, because outcome being set does not show that the licence flag has already
        // been set too.
        await(session::isLicenceExpired);
        assertTrue(session.isLicenceExpired());
    }

    @Test
    public void wrongPasswordEndsInLoginFailed() throws Exception {
        session.validateWithCredentials("ann@example.com", "wrong");
        await(() -> outcome != null);
        assertEquals("loginFailed", outcome);
        assertNull(session.getAccessToken());
    }
}
