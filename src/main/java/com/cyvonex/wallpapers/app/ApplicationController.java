/*
 * Runs once at process start: it installs the bundled font asset in place of the four system
 * typefaces through FontReplacer. It then creates the job manager and registers
 * WallpaperJobCreator, so scheduled jobs tagged for the wallpaper check can be built.
 */
package com.cyvonex.wallpapers.app;

import android.app.Application;

import com.evernote.android.job.JobManager;
import com.cyvonex.wallpapers.model.FontReplacer;
import com.cyvonex.wallpapers.model.WallpaperJobCreator;

public class ApplicationController extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        FontReplacer.replaceFont(this, "DEFAULT", "fonts/font.ttf");
        FontReplacer.replaceFont(this, "MONOSPACE", "fonts/font.ttf");
        FontReplacer.replaceFont(this, "SERIF", "fonts/font.ttf");
        FontReplacer.replaceFont(this, "SANS_SERIF", "fonts/font.ttf");

        JobManager.create(this).addJobCreator(new WallpaperJobCreator());
    }
}
