/*
 * Seeds one file, signs in and waits until DataEngine knows this device and that file, so the ids
 * later put into intents exist. It then builds every activity the package manager lists, each with
 * its entry from the extras map or an empty intent.
 */
package com.norraria;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.norraria.jobs.JobTest;
import com.norraria.lib.R;
import com.norraria.lib.activity.DownloadDialogActivity;
import com.norraria.lib.activity.HomeActivity;
import com.norraria.lib.activity.LoginActivity;
import com.norraria.lib.activity.UploadActivity;
import com.norraria.lib.fragment.FolderBrowseFragment;
import com.norraria.lib.model.DataEngine;
import com.norraria.lib.model.FileProxy;
import com.norraria.lib.web.WebSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Every activity of the manifest opens (signed in, with the extras its callers give it) without a missing
 * resource or a view of the wrong type; either makes setup() throw.
 */
public class ScreensTest extends JobTest {

    @Test
    public void everyScreenOfTheManifestOpens() throws Exception {
        // addFile returns the new file's id, which becomes the res_key of the file screens below.
        String file = server.addFile(EMAIL, "", "notes.txt", "hello".getBytes());
        Robolectric.buildActivity(LoginActivity.class).setup(); // signed out: the login screen's own layout
        HomeActivity home = signIn();
        String device = WebSession.getInstance().getDeviceID();
        assertTrue(await(() -> DataEngine.getEngine().deviceForID(device) != null)); // the Devices tab listed it
        // Selecting navigation item 1 makes home load its file list; the wait below holds until
        // DataEngine knows the seeded file.
        home.getSupportActionBar().setSelectedNavigationItem(1);
        assertTrue(await(() -> DataEngine.getEngine().resourceForID(file) != null));
        // The sync tab's root resource id is the folder key for the folder screens.
        String syncRoot = ((FolderBrowseFragment) home.getSupportFragmentManager().findFragmentByTag(home.getString(R.string.sync_tab)))
                .getRootResource().getResourceID();
        // The cache root gives the directory path for the SD-card screens and the parent of a.txt.
        String dir = FileProxy.getCacheRoot().getAbsolutePath();

        // Keys are simple class names, matched by getSimpleName below; a screen with no entry, or
        // a misspelled key, gets an empty intent.
        Map<String, Intent> extras = new HashMap<>();
        extras.put("ResourceActivity", new Intent().putExtra("res_key", syncRoot));
        extras.put("FolderResourceActivity", new Intent().putExtra("res_key", syncRoot)
                .putStringArrayListExtra("res_uploads_key", new ArrayList<>(Arrays.asList(dir + "/a.txt"))));
        extras.put("ViewerActivity", new Intent().putStringArrayListExtra("res_key_array", new ArrayList<>(Arrays.asList(file))));
        extras.put("BackupActivity", new Intent().putExtra("dev_key", device));
        extras.put("DashboardActivity", new Intent().putExtra("dev_key", device));
        extras.put("PickFromSDActivity", new Intent().putExtra("filepath_key", dir));
        extras.put("SaveToSDActivity", new Intent().putExtra("filepath_key", dir));
        extras.put("ShareDetailActivity", new Intent().putExtra("res_key", file));
        extras.put("DownloadDialogActivity", new Intent().putExtra("res_key", file));
        // An ACTION_SEND with a file Uri in EXTRA_STREAM, the shape of a share from another app.
        extras.put("UploadActivity", new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(dir, "a.txt"))));

        // Screens come from the installed package, so an activity added to the manifest is covered
        // without editing this test.
        ActivityInfo[] screens = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo screen : screens) {
            Class<? extends Activity> cls = Class.forName(screen.name).asSubclass(Activity.class);
            // setClassName then points either kind of intent at the screen being built.
            Intent intent = extras.getOrDefault(cls.getSimpleName(), new Intent());
            intent.setClassName(RuntimeEnvironment.getApplication(), screen.name);
            // setup() runs create, start, post-create, resume and making visible, so an error in
            // any of them surfaces here.
            Activity a = Robolectric.buildActivity(cls, intent).setup().get();
            // Login and upload hand over to another screen; the download dialog's download ends at the licence check.
            if (cls != LoginActivity.class && cls != UploadActivity.class && cls != DownloadDialogActivity.class)
                assertFalse(screen.name + " closed at once", a.isFinishing());
            // Called with a condition that holds at once; its result is ignored.
            await(() -> true);
        }
    }
}
