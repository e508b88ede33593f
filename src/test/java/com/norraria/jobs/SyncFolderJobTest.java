/*
 * Covers the Sync folder tab against the test server: it lists the root, opens a subfolder, sorts,
 * creates a folder and deletes a file. Static helpers, also used by other tests, drive the app's
 * menus and dialogs. pickMenuItem builds the options menu and selects an item. pickRow and
 * submitInput act on the dialogs that items open. names reads the list's rows, so each step checks
 * what the user would see.
 */
package com.norraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.norraria.lib.MenuHandler;
import com.norraria.lib.R;
import com.norraria.lib.activity.HomeActivity;
import com.norraria.lib.activity.ResourceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Sync folder tab. */
public class SyncFolderJobTest extends JobTest {

    /** Builds the activity's options menu as the app does and picks the item with the given id. */
    static void pickMenuItem(SherlockFragmentActivity activity, int id) {
        // A fresh menu is filled by the activity's own onCreateOptionsMenu, so only items the app
        // adds can be found.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // Fails with the item id if the app did not add that item.
        assertNotNull("menu item " + id, menu.findItem(id));
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        // The condition holds at once, so this call is used only for what await does before its
        // first check; its result is ignored.
        await(() -> true);
    }

    /**
     * Waits until a fragment with the tag exists and returns its view.
     */
    static View dialog(FragmentActivity activity, String tag) {
        assertTrue(await(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null));
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    /** Taps the row with the given text in the open list dialog. */
    static void pickRow(FragmentActivity activity, String text) {
        ListView rows = dialog(activity, "list_dialog").findViewById(R.id.lv_dialog);
        int found = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            // Rows use one of two text ids, so the plain one is tried first and the titled one
            // otherwise.
            TextView title = row.findViewById(R.id.tv_dialog_list_row) != null ? row.findViewById(R.id.tv_dialog_list_row) : row.findViewById(R.id.tv_dialog_list_row_title);
            // The loop does not stop, so if several rows match, the last one wins.
            if (text.equals(title.getText().toString())) found = i;
        }
        assertTrue("row " + text, found >= 0);
        // The click passes a built row view and its position, as a real tap would.
        rows.performItemClick(rows.getAdapter().getView(found, null, rows), found, 0);
        await(() -> true);
    }

    /** Types into the open input dialog and taps its button with the given text. */
    static void submitInput(FragmentActivity activity, String input, String button) {
        ((EditText) dialog(activity, "edittext_dialog").findViewById(R.id.et_dialog_input)).setText(input);
        // The button is found by its text on the same dialog.
        press((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("edittext_dialog"), button);
        await(() -> true);
    }

    /** The names the list shows, in order (the footer row left out). */
    static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Footer rows come after the adapter's items, so subtracting their count reads only file
        // rows.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_file_name)).getText().toString());
        return names;
    }

    @Test
    public void listsDrillsSortsCreatesAndDeletes() {
        server.addFile(EMAIL, "", "a.txt", "1".getBytes());
        server.addFile(EMAIL, "", "b.txt", "2".getBytes());
        // A file in the Trips folder makes Trips show as a folder in the root.
        server.addFile(EMAIL, "Trips", "rome.txt", "3".getBytes());
        HomeActivity home = signIn();
        home.getSupportActionBar().setSelectedNavigationItem(1);
        assertTrue(await(() -> home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.sync_tab)) != null));
        ListView list = ((ListFragment) home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.sync_tab))).getListView();
        assertTrue(await(() -> list.getAdapter() != null && names(list).size() == 3));
        // The folder comes before files, which sort by name.
        assertEquals(Arrays.asList("Trips", "a.txt", "b.txt"), names(list));

        // Row 0 is Trips, which opens in a new resource screen.
        list.performItemClick(null, 0, 0);
        Intent trips = awaitStarted(home);
        ResourceActivity sub = Robolectric.buildActivity(ResourceActivity.class, trips).setup().get();
        ListView subList = ((ListFragment) sub.getSupportFragmentManager().findFragmentById(R.id.list_container)).getListView();
        // The subfolder lists only its own file.
        assertTrue(await(() -> subList.getAdapter() != null && names(subList).equals(Arrays.asList("rome.txt"))));

        // Sorting is picked through Home's menu and the list dialog.
        pickMenuItem(home, MenuHandler.MENU_ITEM_SORT);
        pickRow(home, home.getString(R.string.name_descending));
        assertEquals(Arrays.asList("Trips", "b.txt", "a.txt"), names(list)); // folders stay first

        pickMenuItem(home, MenuHandler.MENU_ITEM_CREATE);
        submitInput(home, "Notes", home.getString(R.string.ok));
        // The new folder must exist on the server and then appear in the list.
        assertTrue(await(() -> server.list(EMAIL, "").contains("Notes")));
        assertTrue(await(() -> names(list).contains("Notes")));

        // The long press is aimed at a.txt's current row, wherever sorting placed it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, names(list).indexOf("a.txt"), 0);
        pickRow(home, home.getString(R.string.delete));
        // The server's root listing no longer holds a.txt.
        assertTrue(await(() -> server.list(EMAIL, "").equals(Arrays.asList("b.txt", "Notes", "Trips"))));
        // The list keeps descending order with folders first.
        assertTrue(await(() -> names(list).equals(Arrays.asList("Trips", "Notes", "b.txt"))));
    }
}
