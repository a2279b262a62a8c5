/*
 * Runs the banner retry cycle first on the main screen and then on the viewer opened from its
 * first tile. In both, the test checks three things: the banner stays gone, a retry runnable is
 * posted on the screen's static handler, and pausing the screen removes that runnable. On the main
 * screen it also checks that resuming posts the runnable again and that the retry, once run,
 * replaces itself with a new one.
 */
package com.cyvonex.wallpapers;

import android.view.View;
import android.widget.GridView;

import com.cyvonex.wallpapers.stub.WallpaperServer;
import com.picturefyapps.kawaiicatswallpapers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The banners of the main screen and the viewer, through the ad stand-in whose loads fail. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void bannersStayHiddenAndRetryFiveSecondsAfterAFailureUnlessPaused() throws Exception {
        // The grid must fill before its first tile can be clicked, so the server is started first;
        // the finally block stops it even when an assertion fails.
        WallpaperServer server = new WallpaperServer(new File("stubs/gallery"));
        server.useAsProxy();
        try {
            ActivityController<ActivityMainScreen> mainScreen = Host.startMainScreen();
            Host.idleFor(10);
            // The first runnable is kept so that, after the 5000 ms run below, assertNotSame can
            // tell that the retry posted a new object.
            Runnable retry = ActivityMainScreen.refreshRunnable;
            assertEquals(View.GONE, mainScreen.get().findViewById(R.id.adView).getVisibility());
            assertTrue(ActivityMainScreen.handler.hasCallbacks(retry));
            // The pause and resume pair checks that the pending retry is removed on pause and
            // posted again on resume.
            mainScreen.pause();
            assertFalse(ActivityMainScreen.handler.hasCallbacks(retry));
            mainScreen.resume();
            assertTrue(ActivityMainScreen.handler.hasCallbacks(retry));
            // Running the clock 5000 ms fires the retry; its load fails again, so a fresh runnable
            // is posted in its place.
            Host.idleFor(5000);
            assertNotSame(retry, ActivityMainScreen.refreshRunnable);
            assertTrue(ActivityMainScreen.handler.hasCallbacks(ActivityMainScreen.refreshRunnable));

            // loadedGrid returns only once every thumbnail has loaded, so child 0 exists for the
            // click.
            GridView grid = GalleryAndDrawerTest.loadedGrid(mainScreen.get());
            grid.performItemClick(grid.getChildAt(0), 0, 0);
            ActivityController<ActivityFullScreen> viewer = Host.startNext(ActivityFullScreen.class);
            Host.idleFor(10);
            assertEquals(View.GONE, viewer.get().findViewById(R.id.adView).getVisibility());
            assertTrue(ActivityFullScreen.handler.hasCallbacks(ActivityFullScreen.refreshRunnable));
            viewer.pause();
            assertFalse(ActivityFullScreen.handler.hasCallbacks(ActivityFullScreen.refreshRunnable));
        } finally {
            server.stop();
        }
    }
}
