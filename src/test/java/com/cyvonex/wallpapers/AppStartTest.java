package com.cyvonex.wallpapers;

import android.app.Dialog;

import com.cyvonex.wallpapers.app.ApplicationController;
import com.picturefyapps.kawaiicatswallpapers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsConsentAfterSplash() throws Exception {
        Host.startLauncher();
        assertTrue(RuntimeEnvironment.getApplication() instanceof ApplicationController);
        Host.idleFor(2000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.agree) != null);
    }
}
