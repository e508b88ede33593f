package com.norraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norraria.lib.R;
import com.norraria.lib.activity.HomeActivity;
import com.norraria.lib.activity.MusicPlayerActivity;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.fragment.UpgradeDialogFragment;
import com.norraria.lib.model.ResourceObject;
import com.norraria.lib.service.proxy.PlaybackService;
import com.norraria.lib.web.WebSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import de.greenrobot.event.EventBus;

/** Playing cloud audio fills the player screen's queue, which reorders and removes; streaming ends at the licence check. */
public class MusicJobTest extends JobTest {

    /** The next PlaybackService command the app started (other services it starts are skipped). */
    private static Intent nextCommand() {
        Intent i;
        do {
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (i != null && !i.getComponent().getClassName().equals(PlaybackService.class.getName()));
        return i;
    }

    /** Runs the service's worker thread and then the main thread. */
    private static void settle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(ListView list, int i) {
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_file_name)).getText().toString();
    }

    /** Drags the row by its handle: sideways off the list removes it, down onto another row moves it there. */
    private static void drag(ListView list, int from, float dx, int to) {
        View handle = list.getChildAt(from).findViewById(R.id.drag_handle);
        float x = handle.getLeft() + handle.getWidth() / 2f, y = list.getChildAt(from).getTop() + handle.getTop() + handle.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        View target = list.getChildAt(to);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x + dx, target.getTop() + target.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playingCloudAudioQueuesItOnThePlayerScreenWhichReordersAndRemoves() throws Exception {
        server.addFile(EMAIL, "", "a.mp3", new byte[] {1, 2, 3});
        server.addFile(EMAIL, "", "b.mp3", new byte[] {4, 5, 6});
        ActivityController<HomeActivity> homeScreen = openHome();
        HomeActivity home = homeScreen.get();
        assertTrue(await(() -> WebSession.getInstance().isLicenceExpired()));
        FolderBrowseFragment sync = syncTab(home, 2);
        // b.mp3 is whole in the cache from an earlier play, so the device's player plays it from there.
        ResourceObject b = sync.getRootResource().getChildren().get(1);
        assertEquals("b.mp3", b.readableName());
        new File(b.localPath()).getParentFile().mkdirs();
        Files.write(new File(b.localPath()).toPath(), new byte[] {4, 5, 6});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(b.localPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));

        // Tap a.mp3: the service queues it and opens the player; the stream ends at the licence check.
        sync.getListView().performItemClick(null, 0, 0);
        Intent player = awaitStarted(home);
        ServiceController<PlaybackService> service = Robolectric.buildService(PlaybackService.class, nextCommand()).create().startCommand(0, 1);
        homeScreen.pause();
        settle();
        ActivityController<MusicPlayerActivity> playerScreen = Robolectric.buildActivity(MusicPlayerActivity.class, player).setup();
        MusicPlayerActivity screen = playerScreen.get();
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(UpgradeDialogFragment.TAG);
        assertNotNull(dialog);
        assertEquals(screen.getString(R.string.account_has_expired_please_renew_now_to_restore),
                ((TextView) dialog.getView().findViewById(R.id.sdl__message)).getText().toString());
        ListView queue = (ListView) screen.findViewById(R.id.audio_queue_list);
        assertEquals(1, queue.getAdapter().getCount());
        assertEquals("a.mp3", row(queue, 0));
        playerScreen.pause().stop().destroy();

        // Back on Home, tap b.mp3: queued after a.mp3, and it plays from the cache.
        homeScreen.resume();
        sync.getListView().performItemClick(null, 1, 0);
        player = awaitStarted(home);
        service.withIntent(nextCommand()).startCommand(0, 2);
        homeScreen.pause();
        settle();
        playerScreen = Robolectric.buildActivity(MusicPlayerActivity.class, player).setup();
        screen = playerScreen.get();
        queue = (ListView) screen.findViewById(R.id.audio_queue_list);
        assertEquals(2, queue.getAdapter().getCount());
        assertEquals("b.mp3", row(queue, 1));
        assertEquals(View.VISIBLE, queue.getAdapter().getView(1, null, queue).findViewById(R.id.iv_playing).getVisibility());

        // Play on the player screen pauses b.mp3; the screen takes the service's pause event (an intent with no extras) without an error.
        ShadowLog.clear();
        screen.findViewById(R.id.music_player_btn_play).performClick();
        service.withIntent(nextCommand()).startCommand(0, 3);
        settle();
        assertTrue(ShadowLog.getLogsForTag(EventBus.TAG).isEmpty());

        // Drag a.mp3 below b.mp3, then Next plays the row below b.mp3 (a.mp3 again, which ends at the licence check).
        drag(queue, 0, 0, 1);
        assertEquals("b.mp3", row(queue, 0));
        assertEquals("a.mp3", row(queue, 1));
        screen.findViewById(R.id.music_player_btn_next).performClick();
        service.withIntent(nextCommand()).startCommand(0, 4);
        settle();
        assertEquals(View.VISIBLE, queue.getAdapter().getView(1, null, queue).findViewById(R.id.iv_playing).getVisibility());

        // Swipe b.mp3 off the queue.
        drag(queue, 0, queue.getWidth(), 0);
        assertEquals(1, queue.getAdapter().getCount());
        assertEquals("a.mp3", row(queue, 0));

        playerScreen.pause().stop().destroy();
        service.destroy();
        homeScreen.stop().destroy();
    }
}
