/*
 * Covers the login screen in two tests. Sign-in checks empty fields with a toast, and shows an
 * alert for a wrong password without signing in or leaving the screen. With the right password it
 * starts Home, whose first screen shows the photo backup alert. Sign-up fills the sign-up tab,
 * reaches Home, and leaves the session signed in under the new address. Small helpers type into
 * fields and read the alert dialog.
 */
package com.norraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.norraria.lib.R;
import com.norraria.lib.activity.HomeActivity;
import com.norraria.lib.activity.LoginActivity;
import com.norraria.lib.fragment.AlertDialogFragment;
import com.norraria.lib.web.WebSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 and 3: signing in and signing up on the login screen. */
public class SignInJobTest extends JobTest {

    @Test
    public void signInChecksFieldsShowsLoginErrorAndReachesHomeWithBackupDialog() {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = screen.get();

        type(login, R.id.et_username, EMAIL);
        // An empty password is caught on the screen, before any request, with a toast.
        type(login, R.id.et_password, "");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(login.getString(R.string.please_enter_your_username_and_password), ShadowToast.getTextOfLatestToast());

        type(login, R.id.et_password, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The server's rejection arrives later, so the alert is awaited.
        assertTrue(await(() -> alert(login) != null));
        assertEquals(login.getString(R.string.login_error_please_check_your_username_and_password), message(alert(login)));
        assertFalse(WebSession.getInstance().isLoggedIn());
        // No activity was started, so the screen stays on login.
        assertNull(shadowOf(login).getNextStartedActivity());
        // Dismisses the alert before the next attempt.
        press(alert(login), login.getString(R.string.ok));

        type(login, R.id.et_password, PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // A correct password leads to Home being started.
        Intent started = awaitStarted(login);
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        screen.pause().stop().destroy(); // the login screen finished itself
        // Home is built from the started intent.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, started).setup().get();
        assertTrue(await(() -> alert(home) != null));
        // Home opens with an alert titled with the photo backup text.
        assertEquals(home.getString(R.string.photo_backup), ((TextView) alert(home).getView().findViewById(R.id.sdl__title)).getText().toString());
    }

    @Test
    public void signUpCreatesTheAccountOnTheServerAndSignsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Switches to the sign-up tab so its fields and button are used.
        login.findViewById(R.id.btn_signup_tab).performClick();
        type(login, R.id.et_name_signup, "Bo");
        type(login, R.id.et_username_signup, "bo@example.com");
        type(login, R.id.et_password_signup, "pw2");
        login.findViewById(R.id.btn_signup).performClick();

        Intent started = awaitStarted(login);
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        // Home is reached only after the server signed in the new account's credentials (auth/request).
        assertEquals("bo@example.com", WebSession.getInstance().getEmailAddress());
        // Signing up leaves the session signed in without a separate login step.
        assertTrue(WebSession.getInstance().isLoggedIn());
    }

    private static void type(FragmentActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns null when no alert dialog is showing.
     */
    static DialogFragment alert(FragmentActivity a) {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG);
    }

    static String message(DialogFragment d) {
        return ((TextView) d.getView().findViewById(R.id.sdl__message)).getText().toString();
    }
}
