/*
 * Drives AlertDialogFragment and other dialog fragments inside a plain FragmentActivity under
 * Robolectric. One test clicks the positive button and checks that only the accept callback runs
 * and that the fragment is removed. The other shows three dialogs and recreates the activity, as
 * on a rotation, expecting each dialog back. It then builds a new activity from the saved state
 * and expects each dialog to be dropped. The main looper is idled after each step so that posted
 * fragment work and click handling run before the assertions.
 */
package com.norraria.lib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.norraria.lib.model.PhotoAlbum;
import com.norraria.lib.service.ui.AlbumPhotosViewerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogFragmentTest {

    @Test
    public void positiveButtonReachesDialogAccepted() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Records every callback by name, so the assertion proves both which one ran and that it
        // ran once.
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
        // Idling lets any posted fragment transaction run, so the lookup by tag finds the dialog.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialogFragment frag = (AlertDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(AlertDialogFragment.TAG);
        ArrayList<View> found = new ArrayList<View>();
        // The button is found by its label in the dialog's view tree, so the test does not depend
        // on the dialog layout's view ids.
        frag.getDialog().getWindow().getDecorView().findViewsWithText(found, "OK", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[accepted]", calls.toString());
        // After the click the fragment must be gone from the manager, not just hidden.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(AlertDialogFragment.TAG));
    }

    /** Dialogs stay through a rotation; rebuilt after the process died, they close instead of crashing. */
    @Test
    public void dialogsStayOnRotationAndCloseWhenRebuilt() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        AlertDialogFragment.show(controller.get(), "Title", "Discard?", "OK", "Cancel", null, null);
        UpdateDialogFragment.show(controller.get(), "Update", "A new version", "Update", "Later", null, "http://localhost/app");
        AlbumPhotosViewerFragment viewer = new AlbumPhotosViewerFragment(new PhotoAlbum("/sdcard/DCIM/Camera"));
        // Retaining the instance keeps the viewer object across recreate(), so the fragment
        // manager does not re-instantiate it.
        viewer.setRetainInstance(true);
        viewer.show(controller.get().getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();

        // recreate() tears down and rebuilds the activity inside the same controller, like a
        // configuration change; all three tags must resolve again afterwards.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        FragmentManager rotated = controller.get().getSupportFragmentManager();
        assertTrue(((AlertDialogFragment) rotated.findFragmentByTag(AlertDialogFragment.TAG)).getDialog().isShowing());
        assertNotNull(rotated.findFragmentByTag(UpdateDialogFragment.TAG));
        assertTrue(((AlbumPhotosViewerFragment) rotated.findFragmentByTag("dialog")).getDialog().isShowing());

        Bundle state = new Bundle();
        controller.pause().saveInstanceState(state).stop();
        // A separate controller built from the bundle has no retained objects, so any fragment it
        // shows would have to come from the saved state alone.
        FragmentManager rebuilt = Robolectric.buildActivity(FragmentActivity.class).setup(state).get().getSupportFragmentManager();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(rebuilt.findFragmentByTag(AlertDialogFragment.TAG));
        assertNull(rebuilt.findFragmentByTag(UpdateDialogFragment.TAG));
        assertNull(rebuilt.findFragmentByTag("dialog"));
    }
}
