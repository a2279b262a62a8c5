/*
 * File and system helpers for wallpapers kept in the app's internal files directory. They copy a
 * wallpaper into a public Pictures subfolder named by the gallery-name preference and notify the
 * media scanner. They also share a file through a FileProvider URI, set a bitmap as the device
 * wallpaper, read the screen width and wipe app files. The instance methods use the context and
 * preferences set in the constructor; deleteAppFiles is static and needs only a context.
 */
package com.cyvonex.wallpapers.model;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ShareCompat;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.picturefyapps.kawaiicatswallpapers.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class WallpaperFileHelper {

    private Context context;
    private AppPreferences prefs;

    public WallpaperFileHelper(Context context) {
        this.context = context;
        this.prefs = new AppPreferences(this.context);
    }

    /**
     * Deletes every entry in the files directory except one named "lib". Any exception, including
     * one from a null listing, is swallowed, so the call never throws and may stop partway,
     * leaving files behind.
     */
    public static void deleteAppFiles(Context context){

        try {
            File dir = context.getFilesDir();
            if (dir.exists()) {
                String[] children = dir.list();
                for (String file : children)
                    if (!file.equals("lib"))
                        deleteRecursively(new File(dir, file));
            }
        }catch (Exception ignored){}
    }

    private void scanFile(File file) {
        Intent mediaScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScan.setData(contentUri);
        this.context.sendBroadcast(mediaScan);
    }

    /**
     * Depth-first: children are deleted before their directory, and the first child that fails
     * stops the walk and returns false. A plain file is simply deleted, and null counts as
     * success.
     */
    private static boolean deleteRecursively(File directory) {
        if (directory != null && directory.isDirectory()) {
            String[] children = directory.list();
            for (String file : children)
                if (!deleteRecursively(new File(directory, file)))
                    return false;
        }
        return directory == null || directory.delete();
    }

    public int getScreenWidth() {
        WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        if(windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            // If getSize throws, the older getWidth and getHeight are used instead; only the width
            // is returned, and 0 when no window manager is available.
            try {
                display.getSize(point);
            } catch (Exception ignored) {
                point.x = display.getWidth();
                point.y = display.getHeight();
            }
            return point.x;
        }
        return 0;
    }

    public File copyToGallery(String fileName) throws IOException {

        // The source must already be in the internal files directory; null is returned when it is
        // not there, when the gallery folder cannot be created, or when a stream cannot be opened.
        File wallpaper = new File(this.context.getFilesDir() + File.separator + fileName);
        if (!wallpaper.exists()) {
            return null;
        }

        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), prefs.getGalleryName());
        // mkdir creates only the final folder, so this returns null when the Pictures directory
        // itself does not exist.
        if (!directory.exists())
            if (!directory.mkdir())
                return null;

        // An existing file with the same name in the gallery folder is overwritten.
        File destinationFile = new File(directory.getPath() + File.separator + fileName);

        FileChannel inChannel;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(wallpaper).getChannel();

            try {
                outChannel = new FileOutputStream(destinationFile).getChannel();
                if(inChannel!=null)
                    inChannel.transferTo(0, inChannel.size(), outChannel);
            } finally {
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            }
        } catch (FileNotFoundException e) {
            // Only FileNotFoundException is caught here; any other IOException from the copy
            // propagates to the caller.
            e.printStackTrace();
            return null;
        }

        if (destinationFile.exists()) {
            scanFile(destinationFile);
        }
        return destinationFile;
    }

    public void shareImage(Activity activity, File wallpaper) {

        // The authority must match the FileProvider declared for the app, and the file must sit
        // under a path that provider exposes, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity,"com.picturefyapps.kawaiicatswallpapers", wallpaper);

        // The read-permission flag on the chooser intent lets the chosen app open the content URI.
        activity.startActivity(ShareCompat.IntentBuilder.from(activity)
                .setType("image/jpeg")
                .addStream(uri)
                .setChooserTitle("Share with")
                .createChooserIntent()
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /**
     * Returns true only when setBitmap does not throw; in both cases the user sees a toast with
     * the outcome.
     */
    public boolean setWallpaper(Bitmap bitmap) {
        try {
            WallpaperManager.getInstance(context).setBitmap(bitmap);
            Toast.makeText(context, context.getString(R.string.toast_wallpaper_set), Toast.LENGTH_LONG).show();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.toast_wallpaper_set_failed), Toast.LENGTH_LONG).show();
        }
        return false;
    }
}
