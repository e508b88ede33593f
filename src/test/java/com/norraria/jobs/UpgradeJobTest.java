/*
 * Signs in through the JobTest helpers and waits until the session reports the licence as expired.
 * It then checks that Home's upgrade fragment is shown and that its button starts a VIEW intent
 * for the upgrade page.
 */
package com.norraria.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.norraria.lib.R;
import com.norraria.lib.activity.HomeActivity;
import com.norraria.lib.web.WebSession;

import org.junit.Test;

/** The upgrade banner on Home while the licence is not valid (the licence server refuses). */
public class UpgradeJobTest extends JobTest {

    @Test
    public void bannerShowsWhileTheLicenceIsNotValidAndOpensTheUpgradePage() {
        HomeActivity home = signIn();
        assertTrue(await(() -> WebSession.getInstance().isLicenceExpired()));

        Fragment banner = home.getSupportFragmentManager().findFragmentById(R.id.home_upgrade_fragment);
        assertFalse(banner.isHidden());
        assertEquals(View.VISIBLE, banner.getView().getVisibility());

        // Clearing first makes getNextStartedActivity return the intent the click starts, not one
        // Home started earlier.
        shadowOf(home).clearNextStartedActivities();
        banner.getView().findViewById(R.id.btn_upgrade_fragment).performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Only the suffix is pinned; the URL before the endpoint parameter may be anything.
        assertTrue(page.getDataString().endsWith("&p=" + WebSession.UPGRADE_ENDPOINT));
    }
}
