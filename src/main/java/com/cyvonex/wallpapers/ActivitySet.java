/*
 * Lets the user crop a stored wallpaper image and passes the crop to
 * WallpaperFileHelper.setWallpaper. onCreate reads a WallpaperItem from the "selectedImage" extra,
 * loads the file of that name from the app's private file storage into the crop view, and wires
 * the set button to applyWallpaper with the current crop. applyWallpaper reports RESULT_OK or
 * RESULT_CANCELED to the caller and finishes. onRequestPermissionsResult (request code 1) runs the
 * same apply path once permission is granted, and onActivityResult (request code 0) passes a
 * success back with a toast.
 */
package com.cyvonex.wallpapers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.picturefyapps.kawaiicatswallpapers.R;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.cyvonex.wallpapers.model.WallpaperFileHelper;
import com.cyvonex.wallpapers.model.WallpaperItem;

import java.io.File;

public class ActivitySet extends AppCompatActivity {
    /**
     * Both fields are assigned only when the intent carries an image; otherwise they stay null.
     */
    private CropImageView cropImageView;
    private WallpaperFileHelper wallpaperSetter;

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * RESULT_OK means the helper set the wallpaper, and RESULT_CANCELED means it did not. The
     * activity finishes in both cases.
     */
    public void applyWallpaper(Bitmap wallpaperImage) {
        if (wallpaperSetter.setWallpaper(wallpaperImage)) {
            setResult(RESULT_OK, new Intent());
        } else {
            setResult(RESULT_CANCELED, new Intent());
        }
        finish();
    }

    /**
     * Only request code 0 with RESULT_OK is acted on: success goes to the caller, a toast shows,
     * and the activity closes. Any other result leaves it open.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK, new Intent());

                Toast.makeText(this, getString(R.string.toast_wallpaper_set), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this runs
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);

        // The item's name doubles as a file name in the app's private files directory, resolved by
        // getFileStreamPath.
        WallpaperItem selectedImage = (WallpaperItem) getIntent().getSerializableExtra("selectedImage");
        if (selectedImage != null) {
            File imageFile = getBaseContext().getFileStreamPath(selectedImage.getName());
            this.cropImageView = findViewById(R.id.cropImageView);
            this.cropImageView.setImageUriAsync(Uri.fromFile(imageFile));
            this.wallpaperSetter = new WallpaperFileHelper(getApplicationContext());
            findViewById(R.id.setButton).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The crop is read at click time, so it reflects the rectangle the user has
                    // adjusted.
                    ActivitySet.this.applyWallpaper(ActivitySet.this.cropImageView.getCroppedImage());
                }
            });
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.no_image_error), Toast.LENGTH_SHORT).show();
            // finish() does not end onCreate, so the toolbar setup below still runs.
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
            ab.setDisplayShowTitleEnabled(false);
            ColorDrawable colorDrawable = new ColorDrawable(ContextCompat.getColor(this, R.color.action_bar));
            ab.setBackgroundDrawable(colorDrawable);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // An empty result array, as from a cancelled request, counts as denied. Only
            // PERMISSION_GRANTED goes on to apply the crop.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.external_storage_permission), Toast.LENGTH_SHORT).show();
                return;
            }
            applyWallpaper(this.cropImageView.getCroppedImage());
        }
    }
}
