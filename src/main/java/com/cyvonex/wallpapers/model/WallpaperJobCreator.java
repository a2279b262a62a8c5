/*
 * Maps the tag "job_wallpapers_check" to a new WallpaperCheckJob for the job library; any other
 * tag yields null, so this creator does not handle it.
 */
package com.cyvonex.wallpapers.model;

import android.support.annotation.NonNull;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class WallpaperJobCreator implements JobCreator {

    @Override
    public Job create(@NonNull String tag) {

        switch (tag) {
            case "job_wallpapers_check":
                return new WallpaperCheckJob();
            default:
                return null;
        }
    }
}
