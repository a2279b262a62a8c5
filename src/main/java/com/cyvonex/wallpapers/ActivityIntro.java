/*
 * Acts as a splash screen that waits 2 s, clears the app's notifications, then either opens the
 * main screen or shows a consent dialog if consent has not yet been stored. onCreate also calls
 * WallpaperCheckJob.scheduleCheck and WallpaperFileHelper.deleteAppFiles. paused and
 * showGdprOnResume hold back the decision when the delayed callback fires while the activity is
 * paused, and onResume then carries it out.
 */
package com.cyvonex.wallpapers;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.picturefyapps.kawaiicatswallpapers.R;
import com.squareup.picasso.Picasso;
import com.cyvonex.wallpapers.model.AppPreferences;
import com.cyvonex.wallpapers.model.WallpaperCheckJob;
import com.cyvonex.wallpapers.model.WallpaperFileHelper;

public class ActivityIntro extends AppCompatActivity {
    private Dialog gdprDialog;
    private AppPreferences preferences;
    private boolean paused = false;
    private boolean showGdprOnResume = false;

    /**
     * The Handler is created on the main thread, so the runnable runs there 2000 ms after
     * onCreate. Any exception from cancelAll is swallowed so the flow always goes on.
     */
    private void clearNotificationsThenContinue() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.cancelAll();
                    }
                } catch (Exception x) {
                }
                if (!paused) {
                    showGdprOrContinue();
                } else {
                    // Deferred so the dialog is not shown while the activity is in the background.
                    showGdprOnResume = true;
                }
            }
        }, 2000);
    }

    private void openMainScreen() {
        // Cleared so a later onResume cannot start the flow a second time.
        showGdprOnResume = false;
        Intent intent = new Intent(ActivityIntro.this
                .getApplicationContext(), ActivityMainScreen.class);
        // The main screen becomes the root of a new task, so Back does not return to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ActivityIntro.this.startActivity(intent);
        ActivityIntro.this.finish();
    }

    private void showGdprOrContinue() {
        if (this.preferences.isGdprAccepted()) {
            openMainScreen();
        } else {
            this.gdprDialog = new Dialog(this);
            this.gdprDialog.setContentView(R.layout.dialog_gdpr);
            this.gdprDialog.setTitle(getString(R.string.gdpr_title));

            TextView textViewLink = this.gdprDialog.findViewById(R.id.textViewLink);
            textViewLink.setClickable(true);
            textViewLink.setMovementMethod(LinkMovementMethod.getInstance());
            // Appends a privacy-policy link to the layout's text. LinkMovementMethod is what makes
            // the link respond to taps.
            textViewLink.setText(Html.fromHtml(textViewLink.getText() + " <a href='https://wallpapers.example/privacy/'>" + getString(R.string.gdpr_privacy_policy).toLowerCase() + "</a>"));

            this.gdprDialog.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gdprDialog.dismiss();
                    preferences.setGdprAccepted();
                    openMainScreen();
                }
            });
            // Cancelling with Back closes the app without storing consent, so the dialog appears
            // again on the next launch.
            this.gdprDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    gdprDialog.dismiss();
                    ActivityIntro.this.finish();
                }
            });
            // Only the agree button or Back can close the dialog.
            this.gdprDialog.setCanceledOnTouchOutside(false);
            this.gdprDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        Picasso.get().load(R.drawable.splash_screen).fit().into((ImageView) findViewById(R.id.splashImage));

        this.preferences = new AppPreferences(this);

        clearNotificationsThenContinue();

        WallpaperCheckJob.scheduleCheck();

        WallpaperFileHelper.deleteAppFiles(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when the activity is destroyed is dismissed here.
        if (this.gdprDialog != null && this.gdprDialog.isShowing()) {
            this.gdprDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        this.paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.paused = false;
        if (this.showGdprOnResume) {
            this.showGdprOnResume = false;
            showGdprOrContinue();
        }
    }
    
}
