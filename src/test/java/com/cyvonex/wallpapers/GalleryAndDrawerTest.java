/*
 * Drives the main screen against a WallpaperServer built from a folder on disk and set as the
 * JVM's proxy. It checks the grid the screen fills, the refetch while the server is down, and the
 * drawer's entries. Each test makes its own server, either through startWithServer or directly,
 * and the @After method stops it. The static helpers loadedGrid and clickDrawer are also used by
 * AdsTest and ViewerTest.
 */
package com.cyvonex.wallpapers;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.cyvonex.wallpapers.model.AppPreferences;
import com.cyvonex.wallpapers.model.WallpaperItem;
import com.cyvonex.wallpapers.stub.WallpaperServer;
import com.picturefyapps.kawaiicatswallpapers.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The gallery grid loaded from the server stand-in, and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class GalleryAndDrawerTest {

    /**
     * The folder name "Sample Wallpapers" appears with its space escaped as %20. Item paths are
     * compared against this prefix with that escaping, for example photos/blue%20sky.png.
     */
    static final String GALLERY = "http://wallpapers.example/wallpapers/gallery/Sample%20Wallpapers/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private WallpaperServer server;

    @After
    public void stopServer() {
        // Every test here sets server before it starts the main screen, so stop runs without a
        // null check.
        server.stop();
    }

    /**
     * The server is set as proxy before the app starts, because the main screen fetches the list
     * as soon as it opens. Host.startMainScreen records consent, runs the 2000 ms splash and
     * returns the screen that the splash opened.
     */
    private ActivityMainScreen startWithServer(File root) throws Exception {
        server = new WallpaperServer(root);
        server.useAsProxy();
        return Host.startMainScreen().get();
    }

    /** Waits until the grid shows the server's list and every thumbnail has loaded. */
    static GridView loadedGrid(ActivityMainScreen main) throws InterruptedException {
        final GridView grid = main.findViewById(R.id.grid_view);
        // The loop returns false on the first item whose thumbnail has not yet set enabled. An
        // empty grid passes the loop but fails the count check, so the wait cannot end before the
        // list arrives. waitFor gives up after 20 s, and assertTrue turns that into a failure.
        assertTrue(Host.waitFor(() -> {
            for (int i = 0; i < grid.getCount(); i++) {
                if (!((WallpaperItem) grid.getItemAtPosition(i)).isEnabled()) {
                    return false;
                }
            }
            return grid.getVisibility() == View.VISIBLE && grid.getCount() > 0;
        }));
        return grid;
    }

    static void clickDrawer(ActivityMainScreen main, int position) {
        ListView list = main.findViewById(R.id.listviewtest);
        // The row's view is built from the adapter instead of taken from the ListView's children,
        // so the click works even if the list has not laid out its rows; position is passed as the
        // id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static GalleryFragment gallery(ActivityMainScreen main) {
        // The fragment in container_body holds showingFavorites, which tells whether the grid
        // holds all items or only the favorites.
        return (GalleryFragment) main.getFragmentManager().findFragmentById(R.id.container_body);
    }

    @Test
    public void gridFillsFromTheServerWithThumbnailsSizedToTheColumns() throws Exception {
        ActivityMainScreen main = startWithServer(new File("stubs/gallery"));
        GridView grid = loadedGrid(main);
        // The stubs/gallery folder holds five photos, and position 1 is blue sky.png.
        assertEquals(5, grid.getCount());
        WallpaperItem item = (WallpaperItem) grid.getItemAtPosition(1);
        assertEquals("blue sky.png", item.getName());
        assertEquals(GALLERY + "photos/blue%20sky.png", item.getPath());
        assertEquals(GALLERY + "thumbs/blue%20sky.png", item.getUrl());
        float density = app.getResources().getDisplayMetrics().density;
        assertEquals(2, grid.getNumColumns());
        // The expected width is the screen width minus three density-scaled pixels, halved and
        // truncated to int. For example, at 320 px wide and density 1, (320 - 3) / 2 = 158.5,
        // which becomes 158.
        assertEquals((int) ((app.getResources().getDisplayMetrics().widthPixels - 3 * density) / 2), grid.getColumnWidth());
        assertEquals(View.GONE, main.findViewById(R.id.pbLoader).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.textViewNoInternet).getVisibility());
    }

    @Test
    public void withoutThumbnailsTheGridShowsThePhotos() throws Exception {
        // This folder has photos but no thumbs folder, so the item's thumbnail URL falls back to
        // the photo URL.
        File photos = new File(folder.getRoot(), "Sample Wallpapers/photos");
        assertTrue(photos.mkdirs());
        Files.copy(new File("stubs/gallery/Sample Wallpapers/photos/amber.png").toPath(), new File(photos, "amber.png").toPath());
        GridView grid = loadedGrid(startWithServer(folder.getRoot()));
        WallpaperItem item = (WallpaperItem) grid.getItemAtPosition(0);
        assertEquals(1, grid.getCount());
        assertEquals(GALLERY + "photos/amber.png", item.getUrl());
    }

    @Test
    public void withTheServerDownTheListIsFetchedAgainFiveSecondsLater() throws Exception {
        // The server is created but not made the proxy; Host.serverDown points the proxy at a
        // closed port, so the first fetch fails.
        server = new WallpaperServer(new File("stubs/gallery"));
        Host.serverDown();
        ActivityMainScreen main = Host.startMainScreen().get();
        final View noInternet = main.findViewById(R.id.textViewNoInternet);
        assertTrue(Host.waitFor(() -> noInternet.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, main.findViewById(R.id.grid_view).getVisibility());
        // The proxy is switched to the server and only 4000 ms are run, so the notice still shows
        // and no refetch has happened yet. loadedGrid then runs the clock past the 5000 ms mark,
        // the list arrives and the notice hides.
        server.useAsProxy();
        Host.idleFor(4000);
        assertEquals(View.VISIBLE, noInternet.getVisibility());
        assertEquals(5, loadedGrid(main).getCount());
        assertEquals(View.GONE, noInternet.getVisibility());
    }

    @Test
    public void favoritesWithNoneSavedToastAndShowEverything() throws Exception {
        ActivityMainScreen main = startWithServer(new File("stubs/gallery"));
        GridView grid = loadedGrid(main);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer is opened first so that the last check can see that choosing an entry closes
        // it.
        drawer.openDrawer(GravityCompat.START);
        // Position 1 is Favorites; with nothing saved, the screen toasts and the grid keeps all
        // five items.
        clickDrawer(main, 1);
        assertEquals(app.getString(R.string.no_favorites_error), ShadowToast.getTextOfLatestToast());
        assertFalse(gallery(main).showingFavorites);
        assertEquals(5, grid.getCount());
        // The drawer closes with an animation, so the clock runs one second before the check.
        Host.idleFor(1000);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void favoritesShowJustTheSavedOnesAndAllShowsEverythingAgain() throws Exception {
        // A favorite is stored by its file name before the start, so the Favorites entry shows
        // exactly that one item.
        new AppPreferences(app).addFavorite("rose.png");
        ActivityMainScreen main = startWithServer(new File("stubs/gallery"));
        GridView grid = loadedGrid(main);
        clickDrawer(main, 1);
        assertTrue(gallery(main).showingFavorites);
        assertEquals(1, grid.getCount());
        assertEquals("rose.png", ((WallpaperItem) grid.getItemAtPosition(0)).getName());
        // Position 0 returns the grid to the full list.
        clickDrawer(main, 0);
        assertFalse(gallery(main).showingFavorites);
        assertEquals(5, grid.getCount());
    }

    @Test
    public void moreAppsRateAndAboutOpenTheirPages() throws Exception {
        ActivityMainScreen main = startWithServer(new File("stubs/gallery"));
        // Positions 2 and 3 start view intents for the developer page and for this package's
        // market page. Position 4 opens the About dialog.
        clickDrawer(main, 2);
        assertEquals("https://play.google.com/store/apps/developer?id=Example+Developer", shadowOf(app).getNextStartedActivity().getDataString());
        clickDrawer(main, 3);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());

        clickDrawer(main, 4);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        about.findViewById(R.id.button_close).performClick();
        assertFalse(about.isShowing());
        // getNextStartedActivity removes each intent it returns, so null here means the close
        // button started nothing.
        assertTrue(shadowOf(app).getNextStartedActivity() == null);

        // The About dialog is opened again for each button and reached through
        // ShadowDialog.getLatestDialog.
        clickDrawer(main, 4);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_contact).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The mail intent rides inside the chooser as its EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{app.getString(R.string.contact_email)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        clickDrawer(main, 4);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_privacy).performClick();
        assertEquals("https://wallpapers.example/privacy/", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
