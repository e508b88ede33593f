/*
 * Checks under Robolectric that silentlySetChecked ticks the wrapped CheckBox without calling the
 * listener given to the wrapper. Calling setChecked on that same CheckBox directly does call it.
 */
package com.norraria.lib.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BetterCheckBoxTest {

    @Test
    public void silentlySetCheckedFiresNoListenerWhileSetCheckedDoes() {
        Application app = RuntimeEnvironment.getApplication();
        // The count is a one-element array so that the anonymous listener can change it; a plain
        // local int could not be changed from inside it.
        final int[] calls = {0};
        BetterCheckBox box = new BetterCheckBox(app, new CheckBox(app));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                calls[0]++;
            }
        });

        box.silentlySetChecked(true);
        assertTrue(box.getCheckBox().isChecked());
        assertEquals(0, calls[0]);

        // The box goes from checked to unchecked, so the listener must have been called exactly
        // once.
        box.getCheckBox().setChecked(false);
        assertEquals(1, calls[0]);
    }
}
