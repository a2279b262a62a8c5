/*
 * Background job that, when the job library runs it, fetches the server's wallpaper list for this
 * app's folder and counts its entries. If that count is higher than the one stored in preferences,
 * it posts a notification. onRunJob creates the preferences first, which checkForNewWallpapers
 * relies on, and turns any exception into a failed result. scheduleCheck registers its request
 * under the same tag that WallpaperJobCreator maps back to this class.
 */
package com.cyvonex.wallpapers.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.picturefyapps.kawaiicatswallpapers.R;
import com.cyvonex.wallpapers.ActivityIntro;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class WallpaperCheckJob extends Job {

    /**
     * Set at the start of each onRunJob; checkForNewWallpapers reads it, so it must not run before
     * that.
     */
    private AppPreferences prefs;

    private String readStream(InputStream stream) {

        // The \\A delimiter matches only the start of input, so the whole stream comes back as one
        // token, or "" when the stream is empty.
        Scanner s = new Scanner(stream).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * When any request with this tag exists, the requests with this tag are cancelled. Then one
     * periodic check with this tag is scheduled every 12 hours, run only while the network is
     * connected.
     */
    public static void scheduleCheck() {
        Set<JobRequest> allJobRequests = JobManager.instance().getAllJobRequestsForTag("job_wallpapers_check");
        if(!allJobRequests.isEmpty())
            JobManager.instance().cancelAllForTag("job_wallpapers_check");

        new JobRequest.Builder("job_wallpapers_check")
                .setPeriodic(TimeUnit.HOURS.toMillis(12))
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .build()
                .schedule();
    }

    private boolean checkForNewWallpapers() throws Exception {

        HttpURLConnection urlConnection = null;
        InputStream in = null;

        try {

            // Only spaces in the folder name are encoded, as %20; every other character is sent
            // unchanged.
            String serverFolderName = getContext().getString(R.string.server_folder_name).replaceAll(" ", "%20");
            URL requestURL = new URL("http://wallpapers-server.example/wallpapers/gallery/wallpaperslist.php?folder=" + serverFolderName);
            urlConnection = (HttpURLConnection) requestURL.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            in = urlConnection.getInputStream();
            String result = readStream(in);

            // A body of two characters or fewer is treated as an error; the exception makes
            // onRunJob return FAILURE.
            if(result.length()>2) {
                // Keeps everything before the first "~" except the single character just before
                // it, then counts the "|"-separated entries. Example: "a|b|c;~rest" gives "a|b|c"
                // and n = 3. With no "~", indexOf returns -1 and substring throws, which also ends
                // as FAILURE.
                String data = result.substring(0, result.indexOf("~", 0) - 1);
                int n = data.split("\\|").length;
                // The stored count only ever rises here; a smaller or equal count returns false
                // and leaves it unchanged, so later results are compared against the highest count
                // seen.
                if(n>prefs.getTotalWallpapers()) {
                    prefs.setTotalWallpapers(n);
                    return true;
                }
            }else throw new Exception("empty");

            return false;
        }finally {
            // Both are null-checked because an exception can occur before either one is assigned.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (in != null) {
                //noinspection EmptyCatchBlock
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void showNotification() {

        Intent i = new Intent(getContext(), ActivityIntro.class);
        // CLEAR_TASK together with NEW_TASK starts the intro screen in a fresh task, replacing any
        // task the app already had.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes it
        // on each run.
        PendingIntent pIntent = PendingIntent.getActivity(getContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager;

        // From Android O onward, a notification needs a channel; re-creating an existing channel
        // only updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("job_wallpapers_check", "New Wallpapers", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("New Wallpapers Check");
            notificationManager = getContext().getSystemService(NotificationManager.class);
            if (notificationManager != null)
                notificationManager.createNotificationChannel(channel);
        }

        // Build the notification using NotificationCompat.Builder
        Notification notification =
                new NotificationCompat.Builder(getContext(), "job_wallpapers_check")
                        .setContentTitle(getContext().getString(R.string.new_wallpapers))
                        .setContentText(getContext().getString(R.string.new_wallpapers_found))
                        .setAutoCancel(true)
                        .setChannelId("job_wallpapers_check")
                        .setSound(null)
                        .setContentIntent(pIntent)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_launcher))
                        .setShowWhen(true)
                        .setColor(ContextCompat.getColor(getContext(), R.color.action_bar))
                        .setOnlyAlertOnce(true)
                        .build();

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getContext());
        // The fixed id 1 makes each new notification replace the previous one instead of stacking,
        // and setOnlyAlertOnce keeps it from alerting again while it is still shown.
        notificationManagerCompat.notify(1, notification);
    }

    @Override
    protected Result onRunJob(@NonNull Params params) {

        prefs = new AppPreferences(getContext());
        try {
            if(checkForNewWallpapers())
                showNotification();
        } catch (Exception e) {
            // Network errors, a too-short body and parse errors all end here alike.
            return Result.FAILURE;
        }
        return Result.SUCCESS;
    }
}
