/*
 * Starts LocalActivity with different intent actions and checks which page fragment it adds, found
 * by tag, and which title the toolbar shows. No action shows the device info page, as the
 * DEVICE_INFO action does. The DEPENDENCE_INFO action shows the library list, with one row per
 * LIBRARIES entry.
 */
package com.realsil.sdk.support.ui;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.realsil.sdk.support.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalActivityTest {

    private static LocalActivity start(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalActivity.class).setAction(action);
        return Robolectric.buildActivity(LocalActivity.class, intent).setup().get();
    }

    @Test
    public void showsThePageOfTheActionUnderItsTitleAndGoesBack() {
        LocalActivity activity = start(null);
        Toolbar toolbar = activity.findViewById(R.id.toolbar_actionbar);
        assertEquals("Device info", toolbar.getTitle().toString());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("DeviceInfoFragment"));
        assertNotNull(start("rtk.action.local.DEVICE_INFO").getSupportFragmentManager().findFragmentByTag("DeviceInfoFragment"));

        activity = start("rtk.action.local.DEPENDENCE_INFO");
        toolbar = activity.findViewById(R.id.toolbar_actionbar);
        assertEquals("Dependence libraries", toolbar.getTitle().toString());
        DependenceFragment page = (DependenceFragment) activity.getSupportFragmentManager().findFragmentByTag("DependenceFragment");
        // getListView has an adapter here because setup already ran onViewCreated, which set it.
        ListView rows = page.getListView();
        assertEquals(DependenceFragment.LIBRARIES.length, rows.getAdapter().getCount());

        // The toolbar's navigation button is an ImageButton child; clicking every such child must
        // leave the activity finishing.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton) {
                child.performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
