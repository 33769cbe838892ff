package com.lansator.unitylock.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.lansator.unitylock.TabContentShadows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TabContentShadows.RealTabActivity.class, TabContentShadows.RealActivityGroup.class,
        TabContentShadows.RealTabHost.class, TabContentShadows.RealTabSpec.class, TabContentShadows.TabActivities.class})
public class SettingsTabControllerActivityTest {
    @Test
    public void firstStartShowsTheTabsAndTheTerms() {
        SettingsTabControllerActivity a = Robolectric.buildActivity(SettingsTabControllerActivity.class).setup().get();
        assertEquals(4, a.getTabHost().getTabWidget().getTabCount());
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(terms.isShowing());
    }
}
