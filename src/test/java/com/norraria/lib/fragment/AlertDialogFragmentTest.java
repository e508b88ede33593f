package com.norraria.lib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogFragmentTest {

    @Test
    public void positiveButtonReachesDialogAccepted() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final List<String> calls = new ArrayList<String>();
        AlertDialogFragment.show(activity, "Title", "Discard?", "OK", "Cancel", null,
                new AlertDialogFragment.AlertDialogListener() {
                    public void dialogCancelled(int requestCode) {
                        calls.add("cancelled");
                    }

                    public void dialogAccepted(int requestCode) {
                        calls.add("accepted");
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialogFragment frag = (AlertDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AlertDialogFragment.TAG);
        ArrayList<View> found = new ArrayList<View>();
        frag.getDialog().getWindow().getDecorView().findViewsWithText(found, "OK", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[accepted]", calls.toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG));
    }
}
