package com.cyvonex.wallpapers;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.cyvonex.wallpapers.model.AppPreferences;
import com.cyvonex.wallpapers.model.WallpaperCheckJob;
import com.cyvonex.wallpapers.stub.WallpaperServer;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.v14.PlatformAlarmServiceExact;
import com.picturefyapps.kawaiicatswallpapers.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The new-wallpapers check, run by android-job's JobManager as ApplicationController creates it. */
@RunWith(RobolectricTestRunner.class)
public class CheckJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private WallpaperServer server;

    /**
     * Robolectric keeps JobManager's singleton from an earlier test's application, where a device
     * starts a new process: the application is created again, so that it makes the JobManager.
     */
    @Before
    public void startProcess() throws Exception {
        Field instance = JobManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app.onCreate();
    }

    @After
    public void stopServer() {
        // The start's test can fail before it starts the server.
        if (server != null) server.stop();
    }

    /**
     * Runs the request with this id as the host would. The JobManager hands its work to the
     * JobScheduler, which Robolectric does not run: the host hands the request to the job service
     * that runs requests without the JobScheduler.
     */
    private Job.Result runCheck(File gallery, final int id) throws Exception {
        server = new WallpaperServer(gallery);
        server.useAsProxy();
        Robolectric.buildService(PlatformAlarmServiceExact.class, PlatformAlarmServiceExact.createIntent(app, id, null)).create().startCommand(0, 1);
        assertTrue(Host.waitFor(() -> JobManager.instance().getAllJobResults().get(id) != null));
        return JobManager.instance().getAllJobResults().get(id);
    }

    /** Requests the check under the app's tag at once, for the error paths. */
    private Job.Result runCheck(File gallery) throws Exception {
        return runCheck(gallery, new JobRequest.Builder("job_wallpapers_check").startNow().build().schedule());
    }

    @Test
    public void theStartSchedulesTheCheckThatStoresAGrownCountAndNotifiesWithALinkToTheApp() throws Exception {
        Host.startLauncher();
        Host.idleFor(2000); // the splash clears old notifications before the check posts one
        int other = new JobRequest.Builder("other").setExecutionWindow(60000, 120000).build().schedule();
        WallpaperCheckJob.scheduleCheck(); // the next start
        assertNotNull(JobManager.instance().getJobRequest(other));
        Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag("job_wallpapers_check");
        assertEquals(1, requests.size());
        JobRequest request = requests.iterator().next();
        assertEquals(TimeUnit.HOURS.toMillis(12), request.getIntervalMs());
        assertEquals(JobRequest.NetworkType.CONNECTED, request.requiredNetworkType());
        assertEquals(Job.Result.SUCCESS, runCheck(new File("stubs/gallery"), request.getJobId()));
        assertEquals(5, new AppPreferences(app).getTotalWallpapers());
        Notification notification = shadowOf(notifications).getNotification(1);
        assertEquals("job_wallpapers_check", notification.getChannelId());
        assertEquals(app.getString(R.string.new_wallpapers), shadowOf(notification).getContentTitle());
        assertEquals(app.getString(R.string.new_wallpapers_found), shadowOf(notification).getContentText());
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        assertEquals(ActivityIntro.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aCountNotAboveTheStoredOnePostsNothing() throws Exception {
        new AppPreferences(app).setTotalWallpapers(5);
        assertEquals(Job.Result.SUCCESS, runCheck(new File("stubs/gallery")));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void aListWithoutPhotosFailsAndKeepsTheCount() throws Exception {
        new AppPreferences(app).setTotalWallpapers(3);
        assertTrue(new File(folder.getRoot(), "Sample Wallpapers/photos").mkdirs());
        assertEquals(Job.Result.FAILURE, runCheck(folder.getRoot()));
        assertEquals(3, new AppPreferences(app).getTotalWallpapers());
        assertEquals(0, shadowOf(notifications).size());
    }
}
