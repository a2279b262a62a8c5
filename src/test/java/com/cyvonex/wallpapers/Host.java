package com.cyvonex.wallpapers;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.cyvonex.wallpapers.model.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric 4.18.1 leaves out, and the app's start as its users start it:
 * the manifest's content providers, the launcher activity, and the main looper with its clock.
 */
public final class Host {

    private Host() {
    }

    /** Creates each content provider that the manifest lists, then starts its launcher activity. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> startLauncher() throws Exception {
        // Robolectric keeps static fields from test to test, where a device starts a new process:
        // FileProvider's cached roots would name an earlier test's files folder.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        for (ProviderInfo provider : packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
        }
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** Starts the app with consent already given and returns the main screen that it opens. */
    public static ActivityController<ActivityMainScreen> startMainScreen() throws Exception {
        new AppPreferences(RuntimeEnvironment.getApplication()).setGdprAccepted();
        startLauncher();
        idleFor(2000);
        return startNext(ActivityMainScreen.class);
    }

    /** Starts the activity that the app started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> startNext(Class<T> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + intent + ", not " + expected.getSimpleName());
        }
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Points the JVM's HTTP proxy at a closed loopback port, so that the server seems down. */
    public static void serverDown() throws IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
    }

    /** Runs the main looper and its clock for the given time. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper, in real time, until the condition holds; false after 20 s. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            idleFor(10);
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }
}
