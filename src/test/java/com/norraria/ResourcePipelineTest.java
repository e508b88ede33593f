/*
 * Checks that the generated R ids agree with what the packaged manifest resolves to. The
 * application theme must equal R.style.Theme_JDITheme, and the app's label text must equal the
 * app_name string, so R and the resources cannot drift apart unnoticed.
 */
package com.norraria;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.norraria.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {

    @Test
    public void fixedIdsOfTheFirstCommitResolveToTheManifestsResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(R.style.Theme_JDITheme, app.getApplicationInfo().theme);
        assertEquals(app.getApplicationInfo().loadLabel(app.getPackageManager()).toString(),
                app.getString(R.string.app_name));
    }
}
