/*
 * Checks that a request started through a WebAPIFragment's startActivityForFragmentResult brings
 * its result back to that fragment's onActivityResult. The fragment must receive both the request
 * code it was given and the reply intent.
 */
package com.norraria.lib.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentTest {

    /** WebAPIFragment sends startActivityForResult to the activity; this must still reach it. */
    public static class ResultFragment extends WebAPIFragment {
        /**
         * Stays -1 until a result arrives, so the assertion fails if onActivityResult is never
         * called.
         */
        int requestCode = -1;
        Intent data;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.data = data;
        }
    }

    @Test
    public void startActivityForFragmentResultDeliversTheResultToTheFragment() {
        SherlockFragmentActivity activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
        ResultFragment fragment = new ResultFragment();
        // executePendingTransactions attaches the fragment now, before it issues the request.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "f").commit();
        activity.getSupportFragmentManager().executePendingTransactions();

        Intent request = new Intent(Intent.ACTION_GET_CONTENT);
        // The request goes out through the fragment, but it is the activity's shadow that records
        // it.
        fragment.startActivityForFragmentResult(request, 7);

        ShadowActivity shadow = shadowOf(activity);
        Intent reply = new Intent().putExtra("k", "v");
        // Answers the recorded request by its intent, with OK and a reply carrying one extra, as
        // the system does when the other screen returns.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, reply);

        assertEquals(7, fragment.requestCode);
        assertEquals("v", fragment.data.getStringExtra("k"));
    }
}
