/*
 * Runs sharing end to end between the signed-in user and a second user, bob, on the test server.
 * The first test shares one of the user's own files from the Sync tab. It edits that share through
 * public, password and private settings, reads the server's description after each change, and
 * then removes the share from the Shares tab. The other tests cover the heading shown when all
 * shares come from others, and a Shares tab left while loading. The static helpers idle the main
 * looper, look up dialogs by tag and find rows by text.
 */
package com.norraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norraria.lib.R;
import com.norraria.lib.activity.HomeActivity;
import com.norraria.lib.activity.ShareDetailActivity;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.fragment.ProgressDialogFragment;
import com.norraria.lib.fragment.WebAPIListFragment;
import com.norraria.lib.web.WebSession;
import com.norraria.lib.web.webmodel.ShareObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Share a sync-folder file from its long-press menu, edit the share, see it in the Shares tab, remove it. */
public class SharesJobTest extends JobTest {

    @Test
    public void shareAFileEditItAndRemoveIt() {
        // bob gets the app's partner ID, the same one the signed-in user's shares are checked
        // against.
        server.addUser("bob@example.com", "pw", WebSession.getPartnerID());
        // addFile returns the new file's id, which addShare needs to share bob's file with the
        // signed-in user.
        server.addShare("bob@example.com", server.addFile("bob@example.com", "", "plans.doc", new byte[3]), EMAIL);
        String file = server.addFile(EMAIL, "", "notes.txt", "hello".getBytes());
        HomeActivity home = signIn();

        // Sync tab: long press the file, choose Share.
        FolderBrowseFragment sync = syncTab(home, 1);
        // Row 0 is notes.txt, the only entry in the user's sync folder.
        ListView files = sync.getListView();
        // The long-click listener is called directly, with no row view.
        files.getOnItemLongClickListener().onItemLongClick(files, null, 0, 0);
        // Runs the posted work that shows the long-press list dialog.
        idle();
        ListView menu = (ListView) dialog(home, "list_dialog").getView().findViewById(R.id.lv_dialog);
        // The row is found by its text, so a change in menu order does not break this line.
        menu.performItemClick(null, row(menu.getAdapter(), R.id.tv_dialog_list_row, home.getString(R.string.share)), 0);
        // The detail screen is built from the intent Home started.
        ActivityController<ShareDetailActivity> detail = Robolectric.buildActivity(ShareDetailActivity.class, awaitStarted(home)).setup();
        ShareDetailActivity a = detail.get();

        // Public link.
        a.findViewById(R.id.cb_public_share).performClick();
        // Waits for the progress dialog to go, so the server has applied the change before its
        // description is read.
        settle(a);
        // server.share returns a text description of the share's flags, or null once the share is
        // gone.
        assertTrue(server.share(file).startsWith("public=true protected=false"));
        // The public link uses the local address the test server answers on.
        assertTrue(((TextView) a.findViewById(R.id.tv_public_link)).getText().toString().startsWith("http://127.0.0.1"));

        // Password.
        a.findViewById(R.id.cb_protected_share).performClick();
        // Checking the protected box opens a text input dialog for the password.
        DialogFragment pass = dialog(a, "edittext_dialog");
        ((EditText) pass.getView().findViewById(R.id.et_dialog_input)).setText("pw1");
        press(pass, a.getString(R.string.set));
        settle(a);
        // The password shows in the description after the flags.
        assertTrue(server.share(file).startsWith("public=true protected=true password=pw1"));

        // Private: add a member, then remove them.
        a.findViewById(R.id.cb_private_share).performClick();
        settle(a);
        a.findViewById(R.id.btn_private_add).performClick();
        DialogFragment add = dialog(a, "autocomptext_dialog");
        ((EditText) add.getView().findViewById(R.id.et_dialog_autoinput)).setText("carl@example.com");
        press(add, a.getString(R.string.ok));
        settle(a);
        // The description ends with the private flag and member list, so earlier fields do not
        // matter here.
        assertTrue(server.share(file).endsWith("private=true members=[carl@example.com]"));
        ListView members = (ListView) a.findViewById(R.id.lv_private_shares);
        // The member row is built through the adapter to reach its remove button.
        members.getAdapter().getView(0, null, members).findViewById(R.id.btn_share_member_remove).performClick();
        settle(a);
        assertTrue(server.share(file).endsWith("private=true members=[]"));
        // The detail screen is closed before the test returns to Home's tabs.
        detail.pause().stop().destroy();

        // Shares tab: mine first under "shared by me", then the one shared with me.
        ListFragment shares = sharesTab(home, 2);
        // sharesTab waited for exactly two rows: the user's share and bob's.
        ListAdapter rows = shares.getListAdapter();
        assertEquals("notes.txt", ((ShareObject) rows.getItem(0)).readableName());
        assertEquals("plans.doc", ((ShareObject) rows.getItem(1)).readableName());
        ListView list = shares.getListView();
        // Each row's separator view carries the heading of its group: own shares first, then
        // others'.
        assertEquals(home.getString(R.string.share_by_me), text(rows.getView(0, null, list), R.id.tv_share_separator));
        assertEquals(home.getString(R.string.shared_with_me), text(rows.getView(1, null, list), R.id.tv_share_separator));

        // Open my share from the tab and remove it: private off, then public off asks to remove the share.
        list.performItemClick(null, 0, 0);
        // Tapping the row starts the detail screen for the user's own share.
        a = Robolectric.buildActivity(ShareDetailActivity.class, awaitStarted(home)).setup().get();
        a.findViewById(R.id.cb_private_share).performClick();
        settle(a);
        a.findViewById(R.id.cb_public_share).performClick();
        // With private already off, turning public off opens a confirmation; OK removes the share.
        press(dialog(a, "alert_dialog"), a.getString(R.string.ok));
        assertTrue(await(() -> server.share(file) == null));
        ShareDetailActivity shown = a;
        // a was reassigned, so the lambda uses the effectively final copy; the screen finishes
        // itself once the share is removed.
        assertTrue(await(shown::isFinishing));
    }

    @Test
    public void sharesOfOthersAloneAreHeadedSharedWithMe() {
        server.addUser("bob@example.com", "pw", WebSession.getPartnerID());
        server.addShare("bob@example.com", server.addFile("bob@example.com", "", "plans.doc", new byte[3]), EMAIL);
        // Two shares from bob and none owned by the user.
        server.addShare("bob@example.com", server.addFile("bob@example.com", "", "budget.xls", new byte[3]), EMAIL);
        HomeActivity home = signIn();
        ListFragment shares = sharesTab(home, 2);
        // With no own shares, the first row heads the others' group.
        assertEquals(home.getString(R.string.shared_with_me),
                text(shares.getListAdapter().getView(0, null, shares.getListView()), R.id.tv_share_separator));
    }

    @Test
    public void sharesTabLeftWhileLoadingStopsRefreshingOnReturn() {
        server.addUser("bob@example.com", "pw", WebSession.getPartnerID());
        server.addShare("bob@example.com", server.addFile("bob@example.com", "", "plans.doc", new byte[3]), EMAIL);
        ActivityController<HomeActivity> home = openHome();
        // The tab is selected and Home is paused while the server lock is held, so the lists
        // cannot be served before the screen is away.
        synchronized (server) {
            home.get().getSupportActionBar().setSelectedNavigationItem(2);
            idle();
            home.pause();
        }
        // Both lists come in while the screen is away, so the tab misses their events and asks again on return.
        assertTrue(await(() -> WebSession.getInstance().getSharedTo() != null && WebSession.getInstance().getSharedTo().size() == 1));
        // Resuming Home lets the tab notice the events it missed and ask again.
        home.resume();
        WebAPIListFragment shares = (WebAPIListFragment) home.get().getSupportFragmentManager().findFragmentByTag(home.get().getString(R.string.share_tab));
        // The tab must stop refreshing and show bob's single share.
        assertTrue(await(() -> !shares.isRefreshing() && shares.getListAdapter().getCount() == 1));
    }

    /** Selects the Shares tab and waits until it lists the given number of shares. */
    static ListFragment sharesTab(HomeActivity home, int count) {
        // Navigation item 2 is the tab under the share_tab tag.
        home.getSupportActionBar().setSelectedNavigationItem(2);
        idle();
        ListFragment shares = (ListFragment) home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.share_tab));
        assertTrue(await(() -> shares.getListAdapter() != null && shares.getListAdapter().getCount() == count));
        return shares;
    }

    /**
     * Runs every task queued on the main looper.
     */
    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Idles first, so a dialog that was just posted has been added; returns null if no fragment
     * has the tag.
     */
    static DialogFragment dialog(FragmentActivity a, String tag) {
        idle();
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Waits until the screen's "updating" progress dialog is gone, i.e. the server's answer has been shown. */
    static void settle(FragmentActivity a) {
        // Idles first, so a progress dialog that was just posted appears before the wait for its
        // removal.
        idle();
        assertTrue(await(() -> a.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.TAG) == null));
    }

    /**
     * Returns the index of the first row whose text view matches; rows are built with no parent.
     */
    static int row(ListAdapter adapter, int textId, String text) {
        for (int i = 0; i < adapter.getCount(); i++)
            if (text.equals(text(adapter.getView(i, null, null), textId))) return i;
        // Fails the test, naming the text that matched no row.
        throw new AssertionError("no row " + text);
    }

    static String text(android.view.View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
