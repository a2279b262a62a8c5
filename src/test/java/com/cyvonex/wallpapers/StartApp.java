/*
 * Walks a first run against the gallery server: splash, consent, agree, then the gallery once its
 * first thumbnail has drawn. At each stage it writes the screen's decor view as a PNG and prints
 * the visible texts and images. The waits are not asserted, so a screen is written even when
 * loading did not finish. The native graphics mode makes draw produce real pixels.
 */
package com.cyvonex.wallpapers;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvonex.wallpapers.stub.WallpaperServer;
import com.picturefyapps.kawaiicatswallpapers.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start (README): runs the app as a first-time user does, with the wallpaper server stand-in,
 * and writes a PNG of each screen it reached to target/screens/. A runner, not a test: the test
 * command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        WallpaperServer server = new WallpaperServer(new File("stubs/gallery"));
        server.useAsProxy();
        // Prints the server's port so the run's output shows where the app fetched from.
        System.out.println("wallpaper server stand-in on 127.0.0.1:" + server.getPort());
        try {
            Activity intro = Host.startLauncher().get();
            final ImageView splash = intro.findViewById(R.id.splashImage);
            Host.waitFor(() -> splash.getDrawable() != null);
            // Another 500 ms pass before the capture, so the splash is drawn with its loaded
            // image.
            Host.idleFor(500);
            screen("1-splash", intro.getWindow().getDecorView());
            // The rest of the 2000 ms splash ends it and shows the consent dialog.
            Host.idleFor(2000);
            Dialog consent = ShadowDialog.getLatestDialog();
            screen("2-consent", consent.getWindow().getDecorView());
            consent.findViewById(R.id.agree).performClick();
            Activity main = Host.startNext(ActivityMainScreen.class).get();
            final GridView grid = main.findViewById(R.id.grid_view);
            // Loaded means the grid is visible and its first tile's thumbnail has a drawable; the
            // result only chooses which line is printed.
            boolean loaded = Host.waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() > 0
                    && ((ImageView) grid.getChildAt(0).findViewById(R.id.thumbnail)).getDrawable() != null);
            System.out.println(loaded ? "the gallery grid has loaded: " + grid.getAdapter().getCount() + " photos"
                    : "the gallery grid did not load");
            Host.idleFor(500);
            screen("3-gallery", main.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    /** Writes the view as target/screens/NAME.png and prints what it shows. */
    private static void screen(String name, View root) throws Exception {
        // A dialog's window is as narrow as its content here: it is drawn at nine tenths of the
        // screen's width, as a device draws it.
        int width = root.getResources().getDisplayMetrics().widthPixels;
        // The width is scaled by integer arithmetic, multiplied before it is divided. At 1080 px
        // wide, a root narrower than 972 px is measured at exactly 972 px wide and at most 2160 px
        // tall, then laid out from the origin.
        if (root.getWidth() < width * 9 / 10) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(width * 2, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        // The bitmap takes the root's laid-out size, so the capture reflects any re-measure above.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        // mkdirs creates target/screens on the first run and does nothing once the folder exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect on it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> shown = new ArrayList<>();
        describe(root, shown);
        System.out.println(file + ": " + String.join(", ", shown));
    }

    /**
     * Walks the tree depth first. A view that is not VISIBLE is skipped along with all its
     * children. Non-empty text is added in quotes, an image view with a drawable is added as its
     * width by height, and groups are walked in child order.
     */
    private static void describe(View view, List<String> shown) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.add("\"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            shown.add("an image " + view.getWidth() + "x" + view.getHeight());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
