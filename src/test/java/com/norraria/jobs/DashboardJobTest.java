/*
 * Reaches DashboardActivity through the options menu of a device's screen and checks the file
 * count, space, last backup, history and a rename, all loaded from the server. pickMenuTitle,
 * openDashboard and text are static package-level helpers, and the test also uses helpers of
 * DevicesJobTest and SyncFolderJobTest. The chart test instead puts DashboardChartFragment in a
 * bare host activity.
 */
package com.norraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.norraria.lib.R;
import com.norraria.lib.activity.BackupActivity;
import com.norraria.lib.activity.DashboardActivity;
import com.norraria.lib.activity.HomeActivity;
import com.norraria.lib.activity.ResourceActivity;
import com.norraria.lib.fragment.DashboardChartFragment;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.view.PieChartView;
import com.norraria.lib.web.WebSession;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

/** A device's dashboard, reached from the device's screen (its files, or this device's backup screen). */
public class DashboardJobTest extends JobTest {

    /** Builds the activity's options menu as the app does and picks the item with the given title. */
    static void pickMenuTitle(SherlockFragmentActivity activity, String title) {
        MenuBuilder menu = new MenuBuilder(activity);
        // A fresh MenuBuilder filled by the activity's own onCreateOptionsMenu holds the items its
        // menu would show.
        activity.onCreateOptionsMenu(menu);
        // Titles are compared through String.valueOf, so a null title reads as "null" and never
        // matches.
        for (int i = 0; i < menu.size(); i++)
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
                await(() -> true);
                return;
            }
        // Reached only when no item has the title; the message names the one that was missing.
        throw new AssertionError("no menu item " + title);
    }

    static DashboardActivity openDashboard(SherlockFragmentActivity from, String deviceId) {
        pickMenuTitle(from, from.getString(R.string.dashboard));
        // Builds the dashboard from the intent the device screen started, once that intent is
        // checked to target DashboardActivity with the same dev_key.
        Intent dashboard = awaitStarted(from);
        assertEquals(DashboardActivity.class.getName(), dashboard.getComponent().getClassName());
        assertEquals(deviceId, dashboard.getStringExtra("dev_key"));
        return Robolectric.buildActivity(DashboardActivity.class, dashboard).setup().get();
    }

    static String text(DashboardActivity dashboard, int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    @Test
    public void showsCountSpaceLastBackupAndHistoryAndRenamesThisDevice() {
        String office = server.addDevice(EMAIL, "Office PC", "pc");
        // Two backup files of 2048 and 1024 bytes, 3072 in all, which the dashboard shows as 3 KB.
        server.addBackupFile(office, "Documents", "report.txt", new byte[2048]);
        server.addBackupFile(office, "", "todo.txt", new byte[1024]);
        HomeActivity home = signIn();
        // Two rows are expected: the office PC and the device this test signed in from.
        ListView devices = DevicesJobTest.devicesList(home, 2);

        // Another device's row starts ResourceActivity, built here from the intent the tap
        // returns.
        ResourceActivity files = Robolectric.buildActivity(ResourceActivity.class, DevicesJobTest.tapDevice(home, devices, "Office PC")).setup().get();
        DashboardActivity dashboard = openDashboard(files, office);
        assertTrue(await(() -> text(dashboard, R.id.tv_dashboard_file_count).equals("3")));
        assertEquals("3 KB", text(dashboard, R.id.tv_dashboard_file_space));
        // Any text longer than one character passes, so the exact date format is not pinned.
        assertTrue(await(() -> text(dashboard, R.id.tv_dashboard_last_backup).length() > 1));
        ListView history = ((ListFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_dash_list)).getListView();
        // The adapter can be null until the history loads, so it is checked before getCount.
        assertTrue(await(() -> history.getAdapter() != null && history.getAdapter().getCount() == 1));
        assertEquals("3", ((TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.tv_change_count)).getText().toString());

        String thisDevice = WebSession.getInstance().getDeviceID();
        String name = WebSession.getInstance().getCurrentDeviceOrNull().getComputerName();
        // Tapping this device's own row opens BackupActivity, the second way into a dashboard.
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class, DevicesJobTest.tapDevice(home, devices, name)).setup().get();
        DashboardActivity mine = openDashboard(backup, thisDevice);
        // This device has no backup files, so its count is 0 and its last backup shows the unknown
        // string.
        assertTrue(await(() -> text(mine, R.id.tv_dashboard_file_count).equals("0")));
        assertTrue(await(() -> text(mine, R.id.tv_dashboard_last_backup).equals(mine.getString(R.string.unknown))));
        pickMenuTitle(mine, "Change device name");
        // Types the new name into the input dialog and confirms; the server's record is awaited
        // because the rename reaches it later.
        SyncFolderJobTest.submitInput(mine, "Ann's phone", mine.getString(R.string.ok));
        assertTrue(await(() -> "Ann's phone".equals(server.deviceName(thisDevice))));
    }

    @Test
    public void chartShowsTheDevicesBackupAndSyncSpace() {
        String office = server.addDevice(EMAIL, "Office PC", "pc");
        server.addBackupFile(office, "", "todo.txt", new byte[1024]);
        server.addFile(EMAIL, "", "notes.txt", new byte[2048]);
        signIn();
        // A bare SherlockFragmentActivity hosts the fragment, so the chart is tested apart from
        // DashboardActivity.
        SherlockFragmentActivity host = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
        DashboardChartFragment chart = new DashboardChartFragment();
        DeviceObject device = new DeviceObject();
        device.setComputerID(office);
        chart.setDevice(device);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chart).commit();
        // Waits until the view exists and the pie chart holds data.
        assertTrue(await(() -> chart.getView() != null && ((PieChartView) chart.getView().findViewById(R.id.pie_dashboard)).getData() != null));
        List<PieChartView.PieChartDataPoint> slices = ((PieChartView) chart.getView().findViewById(R.id.pie_dashboard)).getData();
        assertEquals(host.getString(R.string.backup_space_used), slices.get(0).getTitle());
        // Slice 0 is the office PC's 1024 backup bytes; slice 1 is the 2048 bytes of notes.txt in
        // sync space.
        assertEquals(1024, slices.get(0).getValue());
        assertEquals(host.getString(R.string.sync_space_used), slices.get(1).getTitle());
        assertEquals(2048, slices.get(1).getValue());
    }
}
