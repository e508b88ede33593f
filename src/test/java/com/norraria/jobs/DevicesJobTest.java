package com.norraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.norraria.lib.R;
import com.norraria.lib.activity.BackupActivity;
import com.norraria.lib.activity.HomeActivity;
import com.norraria.lib.activity.ResourceActivity;
import com.norraria.lib.model.DeviceObject;
import com.norraria.lib.web.WebSession;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The Devices tab. */
public class DevicesJobTest extends JobTest {

    /** Waits until the Devices tab (Home opens on it) lists the given number of devices. */
    static ListView devicesList(HomeActivity home, int count) {
        // The fragment is looked up by the tab's title string as its tag, and the cast assumes it
        // is a `ListFragment`.
        ListFragment devices = (ListFragment) home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.devices_tab));
        // The adapter is null until the first answer arrives. `await` runs the main looper so that
        // answer gets posted, and returns false after 20 s, which fails the assertion.
        assertTrue(await(() -> devices.getListView().getAdapter() != null && devices.getListView().getAdapter().getCount() == count));
        return devices.getListView();
    }

    /** Taps the row that shows the given device name and returns the activity it starts. */
    static Intent tapDevice(HomeActivity home, ListView list, String name) {
        boolean shown = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A `null` convert view makes the adapter build a fresh row, so the name is read from
            // that row and not from what is on screen.
            TextView row = list.getAdapter().getView(i, null, list).findViewById(R.id.tv_device_name);
            // Every matching row is clicked, so with duplicate names `shown` holds the last
            // click's result. `performItemClick` is true only when a click listener is set.
            if (name.equals(row.getText().toString())) shown = list.performItemClick(row, i, 0);
        }
        assertTrue("row " + name, shown);
        // Returns the intent the tap started, or null if none started within 20 s.
        return awaitStarted(home);
    }

    @Test
    public void listsDevicesAndOpensOtherDevicesFilesOrThisDevicesBackup() {
        // The returned key is the value expected later in the `dev_key` extra.
        String office = server.addDevice(EMAIL, "Office PC", "pc");
        // Gives the device a Documents folder holding one file, so its listing is not empty.
        server.addBackupFile(office, "Documents", "report.txt", "q3".getBytes());
        HomeActivity home = signIn();
        // Two rows: Office PC and this device.
        ListView list = devicesList(home, 2);
        // This device is listed first from the first load on.
        assertEquals(WebSession.getInstance().getDeviceID(), ((DeviceObject) list.getAdapter().getItem(0)).getComputerID());
        Intent files = tapDevice(home, list, "Office PC");
        assertEquals(ResourceActivity.class.getName(), files.getComponent().getClassName());
        assertEquals(office, files.getStringExtra("dev_key"));
        ResourceActivity resource = Robolectric.buildActivity(ResourceActivity.class, files).setup().get();
        ListView folder = ((ListFragment) resource.getSupportFragmentManager().findFragmentById(R.id.list_container)).getListView();
        // Waits for more than one row before row 0 is read as Documents.
        assertTrue(await(() -> folder.getAdapter() != null && folder.getAdapter().getCount() > 1));
        assertEquals("Documents", ((TextView) folder.getAdapter().getView(0, null, folder).findViewById(R.id.tv_file_name)).getText().toString());

        // A device that the list gives no root for opens as itself, not as this device.
        ((DeviceObject) list.getAdapter().getItem(1)).setRootResourceID(null);
        // Row 1 is Office PC because row 0 is this device. The tap uses the same adapter object
        // whose root was just cleared, yet still passes the device's own key.
        Intent noRoot = tapDevice(home, list, "Office PC");
        assertEquals(office, noRoot.getStringExtra("dev_key"));
        // Only checks that the screen builds without throwing when there is no root.
        Robolectric.buildActivity(ResourceActivity.class, noRoot).setup();

        // Taps this device's row, found by the name the session holds for the current device.
        Intent backup = tapDevice(home, list, WebSession.getInstance().getCurrentDeviceOrNull().getComputerName());
        assertEquals(BackupActivity.class.getName(), backup.getComponent().getClassName());
        assertEquals(WebSession.getInstance().getDeviceID(), backup.getStringExtra("dev_key"));
        Robolectric.buildActivity(BackupActivity.class, backup).setup();
    }
}
