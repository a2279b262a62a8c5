/*
 * Starts the app through its launcher, as Host does, and checks the start's effects before and
 * after the 2000 ms splash. It then checks how the consent dialog's agree and back paths end. The
 * consent is shown only while AppPreferences has no record of it. Agree records consent and opens
 * the main screen on a new task; back finishes the intro without recording anything.
 */
package com.cyvonex.wallpapers;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonex.wallpapers.model.AppPreferences;
import com.evernote.android.job.JobManager;
import com.picturefyapps.kawaiicatswallpapers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start (splash, notifications, old files, fonts, JobManager) and the consent. */
@RunWith(RobolectricTestRunner.class)
public class StartAndConsentTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startSwapsFontsClearsNotificationsAndOldFilesThenAsksConsent() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification, a file, a tmp folder and a lib folder are seeded first, so the start's
        // cleanup has something to act on.
        notifications.notify(7, new Notification());
        assertTrue(new File(app.getFilesDir(), "old.png").createNewFile());
        assertTrue(new File(app.getFilesDir(), "tmp/").mkdir());
        assertTrue(new File(app.getFilesDir(), "lib").mkdir());

        Activity intro = Host.startLauncher().get();
        // Typeface's system font map is read through reflection; after the start it must hold only
        // the sans-serif key.
        Field fontMap = Typeface.class.getDeclaredField("sSystemFontMap");
        fontMap.setAccessible(true);
        assertEquals("[sans-serif]", ((Map<?, ?>) fontMap.get(null)).keySet().toString());
        assertTrue(JobManager.instance() != null);
        // Of the seeded entries, only lib survives the start; old.png and tmp are deleted at once.
        assertTrue(new File(app.getFilesDir(), "lib").exists());
        assertFalse(new File(app.getFilesDir(), "old.png").exists() || new File(app.getFilesDir(), "tmp").exists());
        // While the splash runs, the seeded notification is still posted and no dialog has opened;
        // the splash image must still load.
        assertEquals(1, shadowOf(notifications).size());
        assertNull(ShadowDialog.getLatestDialog());
        final ImageView splash = intro.findViewById(R.id.splashImage);
        assertTrue(Host.waitFor(() -> splash.getDrawable() != null));

        // Once the 2000 ms end, notifications are cleared and the consent dialog shows.
        Host.idleFor(2000);
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void agreeRecordsConsentAndOpensTheMainScreen() throws Exception {
        Activity intro = Host.startLauncher().get();
        Host.idleFor(2000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.textViewLink)).getText();
        // The consent text carries a URL span whose visible words are "privacy policy".
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals("https://wallpapers.example/privacy/", links[0].getURL());
        assertEquals("privacy policy", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());

        dialog.findViewById(R.id.agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(new AppPreferences(app).isGdprAccepted());
        assertTrue(intro.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMainScreen.class.getName(), next.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK removes the intro from the task, so the main screen
        // starts a fresh one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }

    @Test
    public void backOnTheConsentClosesTheAppWithoutRecordingIt() throws Exception {
        Activity intro = Host.startLauncher().get();
        Host.idleFor(2000);
        // Back is sent to the dialog itself; ten more milliseconds let the intro finish.
        ShadowDialog.getLatestDialog().onBackPressed();
        Host.idleFor(10);
        assertTrue(intro.isFinishing());
        assertFalse(new AppPreferences(app).isGdprAccepted());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aLaterStartSkipsTheConsent() throws Exception {
        // With consent recorded by an earlier start, the splash goes straight to the main screen
        // and shows no dialog.
        new AppPreferences(app).setGdprAccepted();
        Host.startLauncher();
        Host.idleFor(2000);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(ActivityMainScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
