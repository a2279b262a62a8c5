/*
 * Opens the full-screen viewer from a gallery tap and checks paging, downloads into the files
 * folder, the retry while the server is down, and the favorite, share, save, set and zoom actions.
 * openViewer starts the server, the main screen and the viewer in that order, and fills the fields
 * the other helpers read. shown waits until the pager, GalleryFragment.selectedIndex and the
 * item's selected flag agree on one page. Results sent back by the viewer or ActivitySet are
 * passed on by hand through receiveResult.
 */
package com.cyvonex.wallpapers;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyvonex.wallpapers.model.AppPreferences;
import com.cyvonex.wallpapers.model.FileDownloader;
import com.cyvonex.wallpapers.model.WallpaperItem;
import com.cyvonex.wallpapers.stub.WallpaperServer;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.picturefyapps.kawaiicatswallpapers.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full-screen viewer and its favorite, share, save, set and zoom actions. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WallpaperServer server;
    private ActivityController<ActivityMainScreen> mainScreen;
    private ActivityMainScreen main;
    private ActivityController<ActivityFullScreen> viewerScreen;
    private ActivityFullScreen viewer;

    @After
    public void stopServer() {
        // The last two tests never call openViewer, and a test can fail before it does, so server
        // may be null here.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Taps the thumbnail at position in the gallery, after choosing Favorites in the drawer when
     * favorites is set, and opens the viewer that the tap starts.
     */
    private List<WallpaperItem> openViewer(int position, boolean favorites) throws Exception {
        server = new WallpaperServer(new File("stubs/gallery"));
        server.useAsProxy();
        mainScreen = Host.startMainScreen();
        main = mainScreen.get();
        GridView grid = GalleryAndDrawerTest.loadedGrid(main);
        // After Favorites is chosen, the grid holds only the saved items, so position counts
        // within that shorter list; the 100 ms let the grid take the new list.
        if (favorites) {
            GalleryAndDrawerTest.clickDrawer(main, 1);
            Host.idleFor(100);
        }
        grid.performItemClick(grid.getChildAt(position), position, position);
        // startNext fails unless the tap started ActivityFullScreen. The viewer receives the shown
        // list as the serializable allImages extra, which is returned for size checks.
        viewerScreen = Host.startNext(ActivityFullScreen.class);
        viewer = viewerScreen.get();
        @SuppressWarnings("unchecked")
        List<WallpaperItem> images = (List<WallpaperItem>) viewer.getIntent().getSerializableExtra("allImages");
        return images;
    }

    private boolean shown(int position) throws InterruptedException {
        // Polls until the pager's current item, the gallery's static selectedIndex and the
        // selected flag of the viewer's own entry all point at position.
        return Host.waitFor(() -> {
            ViewPager pager = viewer.findViewById(R.id.pager);
            return pager.getCurrentItem() == position && GalleryFragment.selectedIndex == position
                    && ((WallpaperItem) readImages().get(position)).isSelected();
        });
    }

    @SuppressWarnings("unchecked")
    private List<Object> readImages() {
        try {
            // images is read by reflection, and shown checks the selected flag on these entries
            // rather than on the intent's list.
            java.lang.reflect.Field field = ActivityFullScreen.class.getDeclaredField("images");
            field.setAccessible(true);
            return (List<Object>) field.get(viewer);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void clickAction(int label) {
        FloatingActionMenu menu = viewer.findViewById(R.id.floating_menu);
        // Buttons are found by label text, not by child position; if no label matches, the helper
        // throws instead of silently clicking nothing.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child instanceof FloatingActionButton && viewer.getString(label).equals(((FloatingActionButton) child).getLabelText())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no action " + viewer.getString(label));
    }

    private MenuItem menuItem(int id) {
        // Items are taken from the toolbar's menu and passed straight to onOptionsItemSelected.
        return ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void tapOpensTheViewerThatDownloadsShowsAndFollowsSwipes() throws Exception {
        // In stubs/gallery, position 2 is forest.png and 3 is rose.png. Each page shown has its
        // photo written under its file name in the files folder, and a tmp folder exists beside
        // it.
        List<WallpaperItem> images = openViewer(2, false);
        assertEquals(5, images.size());
        assertTrue(shown(2));
        assertTrue(new File(app.getFilesDir(), "forest.png").length() > 0);
        assertTrue(new File(app.getFilesDir(), "tmp").isDirectory());
        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(3);
        assertTrue(shown(3));
        assertTrue(new File(app.getFilesDir(), "rose.png").length() > 0);
    }

    @Test
    public void aFailedDownloadShowsNoInternetRetriesAndTheActionsWaitForThePhoto() throws Exception {
        openViewer(0, false);
        // The first page gets 1000 ms to load. The proxy is then pointed at a closed port, and the
        // pager jumps to the last page, whose download fails.
        Host.idleFor(1000);
        Host.serverDown();
        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(4);
        final View noInternet = viewer.findViewById(R.id.textViewNoInternet);
        assertTrue(Host.waitFor(() -> noInternet.getVisibility() == View.VISIBLE));
        // The toast count is reset so the checks below cover only the five actions. While the
        // photo is missing, none of them starts an activity, shows a toast or requests a
        // permission.
        ShadowToast.reset();
        viewer.onOptionsItemSelected(menuItem(R.id.action_favorite));
        viewer.onOptionsItemSelected(menuItem(R.id.action_share));
        clickAction(R.string.action_set_as_wallpaper);
        clickAction(R.string.action_save);
        clickAction(R.string.action_zoom);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(shadowOf(viewer).getLastRequestedPermission());

        // Restoring the proxy lets the next retry download page 4 and hide the notice.
        server.useAsProxy();
        assertTrue(shown(4));
        assertEquals(View.GONE, noInternet.getVisibility());
    }

    @Test
    public void leavingTheViewerStopsItsRetries() throws Exception {
        openViewer(0, false);
        Host.serverDown();
        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(4);
        assertTrue(Host.waitFor(() -> viewer.findViewById(R.id.textViewNoInternet).getVisibility() == View.VISIBLE));
        // After back and the full lifecycle down to destroy, imageTask must still be the same
        // object 12 s of clock later, so no retry has replaced it.
        viewer.onBackPressed();
        viewerScreen.pause().stop().destroy();
        Field task = ActivityFullScreen.class.getDeclaredField("imageTask");
        task.setAccessible(true);
        Object last = task.get(viewer);
        // Downloads already running finish on their own threads, so real time passes before the
        // clock is advanced.
        Thread.sleep(500); // downloads still running end after the screen
        Host.idleFor(12000);
        assertSame(last, task.get(viewer));
    }

    @Test
    public void aDownloadThatCannotTakeItsNameFailsAndLeavesNoTemporaryFile() {
        File tmp = new File(app.getFilesDir(), "tmp");
        assertTrue(tmp.mkdirs());
        // A file URI to a real photo needs no network; the target folder does not exist, so naming
        // the final file fails.
        String photo = new File("stubs/gallery/Sample Wallpapers/photos/forest.png").toURI().toString();
        try {
            FileDownloader.downloadFile(photo, new File(app.getFilesDir(), "missing/forest.png"), tmp, true);
            throw new AssertionError("no failure");
        } catch (RuntimeException expected) {
            // After the failure, the tmp folder passed to the download must be empty.
            assertEquals(0, tmp.list().length);
        }
    }

    @Test
    public void theStarTogglesTheFavoriteAndBackTellsTheMainScreenToRedraw() throws Exception {
        // rose.png is the only favorite, so position 0 of the favorites grid is rose.
        new AppPreferences(app).addFavorite("rose.png");
        openViewer(0, true);
        assertTrue(shown(0));
        assertEquals(R.drawable.favorite_on, shadowOf(menuItem(R.id.action_favorite).getIcon()).getCreatedFromResId());

        // Removing the favorite toasts and switches the icon to off. Back then reports RESULT_OK
        // because a favorite changed.
        viewer.onOptionsItemSelected(menuItem(R.id.action_favorite));
        assertEquals(app.getString(R.string.favorites_remove), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.favorite_off, shadowOf(menuItem(R.id.action_favorite).getIcon()).getCreatedFromResId());
        viewer.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());

        // Passing that result to the main screen makes it reload. With no favorites left, it
        // toasts and shows all five items.
        shadowOf(main).receiveResult(viewer.getIntent(), Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
        assertEquals(app.getString(R.string.no_favorites_error), ShadowToast.getTextOfLatestToast());
        assertEquals(5, ((GridView) main.findViewById(R.id.grid_view)).getCount());
    }

    @Test
    public void backWithTheFavoriteUnchangedIsCanceled() throws Exception {
        openViewer(1, false);
        assertTrue(shown(1));
        // Two taps bring the favorite back to its starting state, so back reports RESULT_CANCELED.
        viewer.onOptionsItemSelected(menuItem(R.id.action_favorite));
        assertEquals(app.getString(R.string.favorites_add), ShadowToast.getTextOfLatestToast());
        viewer.onOptionsItemSelected(menuItem(R.id.action_favorite));
        viewer.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
    }

    @Test
    public void aFavoriteChangedOnAnEarlierPageStillTellsTheMainScreen() throws Exception {
        openViewer(1, false);
        assertTrue(shown(1));
        // The favorite is changed on page 1 and the pager then moves to page 2; back must still
        // report RESULT_OK.
        viewer.onOptionsItemSelected(menuItem(R.id.action_favorite));
        ((ViewPager) viewer.findViewById(R.id.pager)).setCurrentItem(2);
        assertTrue(shown(2));
        viewer.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }

    @Test
    public void shareSendsTheDownloadedFileThroughTheFileProvider() throws Exception {
        openViewer(2, false);
        assertTrue(shown(2));
        // Share starts a chooser around a send intent. The expected stream is the FileProvider
        // content URI for the downloaded forest.png.
        viewer.onOptionsItemSelected(menuItem(R.id.action_share));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse("content://com.picturefyapps.kawaiicatswallpapers/files/forest.png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void saveAsksForThePermissionThenCopiesIntoPicturesAndScans() throws Exception {
        openViewer(2, false);
        assertTrue(shown(2));
        clickAction(R.string.action_save);
        // Save first requests the permission with request code 2; the result call below replays
        // the same code.
        assertEquals(2, shadowOf(viewer).getLastRequestedPermission().requestCode);
        // The permission is granted in the shadow before onRequestPermissionsResult runs, which is
        // what the system does after a user grants. The copy lands in Pictures/Wallpapers with the
        // same length as the files-folder copy. The toast puts the quoted path in place of #, and
        // the last broadcast carries the copy's file URI.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewer.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wallpapers/forest.png");
        assertEquals(new File(app.getFilesDir(), "forest.png").length(), saved.length());
        assertEquals(app.getString(R.string.toast_saved).replace("#", "\"" + saved.getAbsolutePath() + "\""), ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.fromFile(saved), shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getData());
    }

    @Test
    public void aDeniedPermissionOrAFailedCopyToasts() throws Exception {
        openViewer(2, false);
        assertTrue(shown(2));
        // A denied result shows the permission toast and copies nothing.
        viewer.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.external_storage_permission), ShadowToast.getTextOfLatestToast());
        // A plain file named Wallpapers sits where the folder belongs, so the copy fails. The
        // permission is already granted, so the save runs at once and shows the failure toast.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wallpapers").createNewFile());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        clickAction(R.string.action_save);
        assertEquals(app.getString(R.string.toast_saved_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setHandsTheCropViewsBitmapToTheWallpaperManagerAndClosesTheViewer() throws Exception {
        openViewer(2, false);
        assertTrue(shown(2));
        clickAction(R.string.action_set_as_wallpaper);
        // The set action starts ActivitySet, which is built here from that intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivitySet set = Robolectric.buildActivity(ActivitySet.class, intent).setup().get();
        final CropImageView crop = set.findViewById(R.id.cropImageView);
        // The crop view fills asynchronously, so the test polls getCroppedImage. The set button
        // hands that bitmap to WallpaperManager, whose shadow keeps it under FLAG_SYSTEM.
        assertTrue(Host.waitFor(() -> crop.getCroppedImage() != null));
        set.findViewById(R.id.setButton).performClick();
        assertEquals(app.getString(R.string.toast_wallpaper_set), ShadowToast.getTextOfLatestToast());
        assertEquals(crop.getCroppedImage(), shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertTrue(set.isFinishing());

        // Returning RESULT_OK to the viewer finishes it and sets the static
        // ActivityMainScreen.needsRefresh flag; the main screen's next resume clears the flag.
        shadowOf(viewer).receiveResult(intent, Activity.RESULT_OK, shadowOf(set).getResultIntent());
        assertTrue(viewer.isFinishing());
        assertTrue(ActivityMainScreen.needsRefresh);
        mainScreen.pause().resume();
        assertFalse(ActivityMainScreen.needsRefresh);
    }

    @Test
    public void zoomShowsTheDownloadedFile() throws Exception {
        openViewer(2, false);
        assertTrue(shown(2));
        clickAction(R.string.action_zoom);
        ActivityZoom zoom = Robolectric.buildActivity(ActivityZoom.class, shadowOf(app).getNextStartedActivity()).setup().get();
        Drawable shown = ((ImageView) zoom.findViewById(R.id.myZoomageView)).getDrawable();
        // 360 is the intrinsic width that forest.png decodes to under native graphics, so the zoom
        // view shows the downloaded file.
        assertEquals(360, shown.getIntrinsicWidth());
    }

    @Test
    public void setAndZoomWithoutAnItemToastAndFinish() {
        // Each screen is built with no intent extras, so it shows the no_image_error toast and
        // finishes.
        for (Class<? extends Activity> screen : Arrays.asList(ActivitySet.class, ActivityZoom.class)) {
            ShadowToast.reset();
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            assertEquals(app.getString(R.string.no_image_error), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        }
    }
}
