package com.norraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.norraria.GridApplication;
import com.norraria.lib.R;
import com.norraria.lib.activity.LoginActivity;
import com.norraria.lib.activity.PasscodeActivity;
import com.norraria.lib.activity.PasscodeSetActivity;
import com.norraria.lib.activity.Settings;
import com.norraria.lib.web.WebSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The passcode, set and turned off from Settings, asked for on return after GridApplication.PASSCODE_TIMEOUT. */
public class PasscodeJobTest extends JobTest {

    private static final int[] PAD = {R.id.btn_pad_zero, R.id.btn_pad_one, R.id.btn_pad_two, R.id.btn_pad_three,
            R.id.btn_pad_four, R.id.btn_pad_five, R.id.btn_pad_six, R.id.btn_pad_seven, R.id.btn_pad_eight, R.id.btn_pad_nine};

    @Test
    public void setLockOnReturnUnlockTurnOffAndFiveWrongCodesSignOut() throws InterruptedException {
        signIn();
        ActivityController<Settings> screen = Robolectric.buildActivity(Settings.class).setup();
        Settings settings = screen.get();
        TextView status = (TextView) settings.findViewById(R.id.tv_passcode_status);
        assertEquals(settings.getString(R.string.disabled), status.getText().toString());

        // Set: enter, confirm; a mismatch asks for the passcode again from the first step.
        settings.findViewById(R.id.ll_settings_passcode).performClick();
        screen.pause();
        FragmentActivity set = Robolectric.buildActivity(PasscodeSetActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        enter(set, "1234");
        assertEquals(set.getString(R.string.please_confirm_your_passcode), prompt(set));
        enter(set, "1235");
        assertEquals(set.getString(R.string.passcodes_did_not_match_please_try_again), ShadowToast.getTextOfLatestToast());
        assertEquals(set.getString(R.string.please_choose_a_passcode), prompt(set));
        enter(set, "1234");
        enter(set, "1234");
        assertTrue(set.isFinishing());
        screen.resume();
        assertEquals(settings.getString(R.string.enabled), status.getText().toString());
        assertNull(shadowOf(settings).getNextStartedActivity());

        // Back after more than PASSCODE_TIMEOUT away: the lock screen; a wrong code counts down, the right one unlocks.
        FragmentActivity lock = leaveAndReturn(screen).get();
        enter(lock, "9999");
        assertEquals(String.format(lock.getString(R.string.invalid_passcode_you_have_d_more_attempts_until_you_are_logged_out), 4), prompt(lock));
        enter(lock, "1234");
        assertTrue(lock.isFinishing());
        assertEquals(PasscodeActivity.RESPONSE_CODE_SUCCESS, shadowOf(lock).getResultCode());

        // Turn it off: the row asks for the passcode, and the right code clears it.
        settings.findViewById(R.id.ll_settings_passcode).performClick();
        Intent ask = shadowOf(settings).getNextStartedActivity();
        screen.pause();
        FragmentActivity off = Robolectric.buildActivity(PasscodeActivity.class, ask).setup().get();
        enter(off, "1234");
        shadowOf(settings).receiveResult(ask, shadowOf(off).getResultCode(), null);
        screen.resume();
        assertEquals(settings.getString(R.string.disabled), status.getText().toString());
        assertFalse(WebSession.getInstance().passcodeEnabled());

        // Set again; five wrong codes on the lock screen sign out to the login screen.
        settings.findViewById(R.id.ll_settings_passcode).performClick();
        set = Robolectric.buildActivity(PasscodeSetActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        enter(set, "4321");
        enter(set, "4321");
        // Two wrong codes count on when the lock screen is rebuilt, as on rotation.
        ActivityController<PasscodeActivity> locked = leaveAndReturn(screen);
        for (int i = 0; i < 2; i++) enter(locked.get(), "0000");
        locked.recreate();
        for (int i = 2; i < PasscodeActivity.INCORRECT_CODE_MAX_TRIES; i++) enter(locked.get(), "0000");
        assertFalse(WebSession.getInstance().isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(locked.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Leaves the screen for longer than PASSCODE_TIMEOUT and comes back; returns the lock screen it starts. The app
     * measures the time away with System.currentTimeMillis, which runs on the real clock here, so the test waits.
     */
    private static ActivityController<PasscodeActivity> leaveAndReturn(ActivityController<Settings> screen) throws InterruptedException {
        screen.pause().stop();
        Thread.sleep(GridApplication.PASSCODE_TIMEOUT + 100);
        screen.restart().resume();
        Intent started = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(PasscodeActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(PasscodeActivity.class, started).setup();
    }

    /** Taps the digits on the passcode pad of the screen's current step. */
    private static void enter(FragmentActivity a, String code) {
        for (char c : code.toCharArray()) {
            a.getSupportFragmentManager().findFragmentById(android.R.id.content).getView().findViewById(PAD[c - '0']).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String prompt(FragmentActivity a) {
        return ((TextView) a.getSupportFragmentManager().findFragmentById(android.R.id.content).getView()
                .findViewById(R.id.tv_passcode_message)).getText().toString();
    }
}
