/*
 * Shows one stored wallpaper in a zoomable view. onCreate reads a WallpaperItem from the
 * "selectedImage" extra, resolves its name in the app's private file storage, and hands that file
 * URI to the ZoomageView. Without the extra it shows an error toast and finishes. The toolbar gets
 * the asset font, a colour from resources, and an up button that simply finishes.
 */
package com.cyvonex.wallpapers;

import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.jsibbold.zoomage.ZoomageView;
import com.picturefyapps.kawaiicatswallpapers.R;
import com.cyvonex.wallpapers.model.WallpaperItem;

import java.io.File;

public class ActivityZoom extends AppCompatActivity {
    final private static String TAG = ActivityZoom.class.getSimpleName();

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom);

        WallpaperItem selectedImage = (WallpaperItem) getIntent().getSerializableExtra("selectedImage");
        if (selectedImage != null) {
            // The name is looked up as a file in the app's private files directory, the same way
            // the crop screen does.
            File imageFile = getBaseContext().getFileStreamPath(selectedImage.getName());
            ZoomageView zoomageView = findViewById(R.id.myZoomageView);
            zoomageView.setImageURI(Uri.fromFile(imageFile));
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.no_image_error), Toast.LENGTH_SHORT).show();
            // onCreate keeps going after finish(), so the toolbar code below still executes.
            finish();
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView titleTv = toolbar.findViewById(R.id.toolbar_title);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/font.ttf");
        titleTv.setTypeface(typeface);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            // The built-in title is hidden so that only the custom toolbar_title view, styled with
            // the asset font, shows text.
            ab.setDisplayShowTitleEnabled(false);
            ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.action_bar));
            ab.setBackgroundDrawable(colorDrawable);
        }
    }
}
