/*
 * Shows a list of wallpaper items in a full-screen pager and lets the user set, save, zoom, share
 * or favorite the visible one. loadImage starts a LoadImageTask that downloads the item into
 * internal storage on a background thread when no non-empty copy exists. Picasso then draws the
 * file and marks the item selected on success, and every action ignores items that are not yet
 * selected. The page listener writes GalleryFragment.selectedIndex, which the actions and the
 * favorite icon read. onRequestPermissionsResult maps request code 1 to the set action and 2 to
 * the save action.
 */
package com.cyvonex.wallpapers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.picturefyapps.kawaiicatswallpapers.R;
import com.shuhart.bubblepagerindicator.BubblePageIndicator;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.cyvonex.wallpapers.adapter.FullScreenPagerAdapter;
import com.cyvonex.wallpapers.model.AdsManager;
import com.cyvonex.wallpapers.model.AppPreferences;
import com.cyvonex.wallpapers.model.FileDownloader;
import com.cyvonex.wallpapers.model.WallpaperFileHelper;
import com.cyvonex.wallpapers.model.WallpaperItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Shows the images passed in the "allImages" extra in a pager. The shared
 * GalleryFragment.selectedIndex tracks the visible page, and every action reads the item at that
 * index. The activity finishes with RESULT_OK only when the favorites differ from those captured in
 * onCreateOptionsMenu.
 */
public class ActivityFullScreen extends AppCompatActivity {
	
	public static Handler handler;
	public static Runnable refreshRunnable;
	/**
	 * Set to true when ActivitySet returns RESULT_OK. The next onCreate of this screen then skips
	 * the interstitial once and clears the flag.
	 */
	public static boolean needsRefresh = false;

	private static final String logTag = ActivityFullScreen.class.getSimpleName();
	private BubblePageIndicator pageIndicator;
	private LoadImageTask imageTask;
	private ProgressBar loader;
	private TextView noInternetText;
	private ArrayList<WallpaperItem> images;
	private AppPreferences favorites;
	private WallpaperFileHelper fileSaver;
	private Menu menu;
	/**
	 * Stays empty until onCreateOptionsMenu runs, so finishing before then compares the current
	 * favorites against an empty set.
	 */
	private Set<String> favoritesAtStart = new HashSet<>();
	private final Handler retryHandler = new Handler();
	
	/**
	 * AsyncTask for downloading images from the gallery if they haven't already been saved, and display them in
	 * an ImageView widget.
	 */
	@SuppressLint("StaticFieldLeak")
	private class LoadImageTask extends AsyncTask<Void, Void, Void> {
		
		private ImageView imageView;
		private int position;
		/**
		 * Written by download on the background thread and read by showResult on the main thread.
		 * AsyncTask makes the write visible to onPostExecute.
		 */
		private Exception error;
		
		LoadImageTask(ImageView imageView, int position) {
			super();
			this.imageView = imageView;
			this.position = position;
		}
		
		/**
		 * Every failure, including the tmp-dir and retry cases, is stored in error rather than
		 * thrown, so the task result is always null. For an item named "a.jpg", the target is
		 * getFilesDir()/a.jpg and the scratch directory is getFilesDir()/tmp/.
		 */
		protected Void download(Void... params) {
			if (isCancelled()) {
				return null;
			}
			try {
				// A non-empty file left by an earlier task or session is reused with no network
				// access.
				if (isCached(images.get(this.position).getName())) {
					return null;
				}
				File toDir = new File(getFilesDir() + File.separator + images.get(this.position).getName());
				// mkdir creates only the last level, which is enough here because getFilesDir()
				// already exists.
				File fromDir = new File(getFilesDir() + "/tmp/");
				if (!fromDir.exists()) {
					boolean success = fromDir.mkdir();
					if (!success) {
						throw new Exception("Can't create tmp dir");
					}
				}
				FileDownloader.downloadFile(images.get(this.position).getPath(), toDir, fromDir, !isCancelled());
				// A missing or zero-length result becomes the "retry" error, which showResult
				// answers by starting a new task at once instead of waiting 5 s.
				if (!isCached(images.get(this.position).getName())) {
					throw new Exception("retry");
				}
			} catch (Exception e) {
				this.error = e;
			}
			return null;
		}
		
		/**
		 * Runs on the main thread. A "retry" error starts a new task immediately. Any other error,
		 * including one with a null message, shows the no-internet text and tries again after 5 s,
		 * with no retry limit while the screen lives. On error the loader stays visible.
		 */
		protected void showResult(Void unused) {
			if (this.error != null) {
				String message = this.error.getMessage();
				if (message != null){
					Log.d(logTag, message);
					if (message.equals("retry")) {
						imageTask = new LoadImageTask(this.imageView, this.position);
						imageTask.execute();
						return;
					}
				}
				scheduleRetry();
				return;
			}
			// With no view there is nothing to draw, and the loader and the no-internet text are
			// left as they are.
			if (this.imageView == null) {
				return;
			}
			// getFileStreamPath resolves to the same getFilesDir() file that download wrote and
			// isCached checked. The item's selected flag, which gates every action, changes only
			// in these callbacks, so it is set after the image is actually drawn.
			Picasso.get().load(getBaseContext().getFileStreamPath(images.get(this.position).getName())).noFade().fit().
					into(this.imageView, new Callback() {
						@Override
						public void onSuccess() {
							if (images != null) {
								images.get(position).setSelected(true);
							}
						}
						@Override
						public void onError(Exception e) {
							if (images != null) {
								images.get(position).setSelected(false);
							}
						}
					});
			// This runs right after the Picasso request is queued, so the loader can disappear
			// before the image finishes decoding.
			loader.setVisibility(View.GONE);
			noInternetText.setVisibility(View.GONE);
		}
		
		/**
		 * A zero-length file counts as absent, so an empty file left by a failed write gets
		 * downloaded again.
		 */
		private boolean isCached(String filename) {
			File file = new File(getFilesDir() + File.separator + filename);
			boolean exists = file.exists();
			if (exists && file.length() == 0) {
				exists = false;
			}
			return exists;
		}
		
		/**
		 * retryHandler is bound to the main looper, so the new task starts from the main thread. A
		 * destroyed screen schedules none, and onDestroy removes those still waiting.
		 */
		private void scheduleRetry() {
			if (isDestroyed()) {
				return;
			}
			noInternetText.setVisibility(View.VISIBLE);
			retryHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					imageTask = new LoadImageTask(imageView, position);
					imageTask.execute();
				}
			}, 5000);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			return download(params);
		}
		
		@Override
		protected void onPostExecute(Void unused) {
			showResult(unused);
		}
		
	}
	
	/**
	 * Sets the icon of menu item 0, so that position has to hold the favorite action. It does
	 * nothing until both favorites and menu exist, so a page change that comes before
	 * onCreateOptionsMenu is harmless.
	 */
	private void updateFavoriteIcon() {
		if (favorites != null && menu != null) {
			if (favorites.isFavorite(images.get(GalleryFragment.selectedIndex).getName())) {
				menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.favorite_on));
			} else {
				menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.favorite_off));
			}
		}
    }
	
	/**
	 * Compares the current favorites with the favoritesAtStart snapshot. RESULT_OK tells the caller
	 * to reload favorites. The result Intent carries no extras.
	 */
	private void finishWithResult() {
		Intent result = new Intent();
		// Copying into a HashSet makes the comparison ignore order and collection type. For
		// example, a start of {a, b}, then removing b and adding it back, compares equal and gives
		// RESULT_CANCELED.
		boolean favoriteChanged = !new HashSet<>(favorites.getFavorites()).equals(favoritesAtStart);
		int resultCode = favoriteChanged ? RESULT_OK : RESULT_CANCELED;
		setResult(resultCode, result);
		finish();
	}
	
	private boolean hasStoragePermission() {
		// Below API 23, storage permission is granted at install time.
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		}
		int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return hasPermission == PackageManager.PERMISSION_GRANTED;
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean permissionDenied = false;
		switch (requestCode) {
        	case 1: {
        		// An empty grantResults array, as when the request is interrupted, counts as
        		// denied and shows the toast. Request codes other than 1 and 2 are ignored.
        		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					openSetActivity();
        		} else {
					permissionDenied = true;
			    }
        		break;
          	}
        	case 2: {
        		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveImage();
        		} else {
        			permissionDenied = true;
        		}
        		break;
        	}
        }
        if (permissionDenied) {
			Toast.makeText(this, getString(R.string.external_storage_permission), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void openSetActivity() {
		Intent intent = new Intent(this, ActivitySet.class);
		intent.putExtra("selectedImage", images.get(GalleryFragment.selectedIndex));
		// Request code 0 is the one onActivityResult watches for.
		startActivityForResult(intent, 0);
	}
	
	private void saveImage() {
		try {
			File image = fileSaver.copyToGallery(images.get(GalleryFragment.selectedIndex).getName());
			// A null or missing file is forced into the catch block, so every failure shows the
			// same toast.
			if (image != null && image.exists()) {
				// The "#" in toast_saved is replaced by the quoted absolute path.
				String text = getString(R.string.toast_saved).replace("#", "\"" + image.getAbsolutePath() + "\"");
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			} else {
				throw new Exception();
			}
		} catch (Exception x) {
			Toast.makeText(this, getString(R.string.toast_saved_failed), Toast.LENGTH_LONG).show();
		}
	}
	
	private void openZoomActivity() {
		Intent intent = new Intent(this, ActivityZoom.class);
		intent.putExtra("selectedImage", images.get(GalleryFragment.selectedIndex));
		startActivity(intent);
	}
	
    /**
	 * Set up the pager, the floating action menu, ads and the action bar.
	 */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView adds content to the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fullscreen);
		
		/*
		 * SETTINGS TOP LEVEL VARIABLES, CLASSES, ETC
		 */
		this.loader = findViewById(R.id.pbLoader);
		this.loader.setIndeterminate(true);
		this.loader.setMax(100);
		
		this.noInternetText = findViewById(R.id.textViewNoInternet);
		this.noInternetText.setVisibility(View.GONE);
		
		this.favorites = new AppPreferences(this);
		this.fileSaver = new WallpaperFileHelper(getApplicationContext());
		
		//Getting list of all images
		this.images = (ArrayList<WallpaperItem>) getIntent().getSerializableExtra("allImages");
		
		if (this.images == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.no_image_error), Toast.LENGTH_SHORT).show();
			// finish() does not end onCreate, so the code below still runs without a pager or
			// indicator being set up.
			finish();
		} else {
			final ViewPager pager = findViewById(R.id.pager);
			pager.setAdapter(new FullScreenPagerAdapter(this, this.images));
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					GalleryFragment.selectedIndex = position;
					updateFavoriteIcon();
				}
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			
			this.pageIndicator = findViewById(R.id.indicator);
			this.pageIndicator.setViewPager(pager);
			
			// The jump to the shared index is posted through the pager's queue, so it happens
			// after onCreate returns and the adapter is in place.
			pager.postDelayed(new Runnable() {
				@Override
				public void run() {
					pager.setCurrentItem(GalleryFragment.selectedIndex);
				}
			}, 10);
		}
		
		/*
		 * ADDING ACTIONS FOR FAB
		 */
		int drawables[] = {R.drawable.set, R.drawable.save, R.drawable.zoom};
		final String labels[] = {
				getResources().getString(R.string.action_set_as_wallpaper),
				getResources().getString(R.string.action_save),
				getResources().getString(R.string.action_zoom)};
		
		final FloatingActionMenu fab = findViewById(R.id.floating_menu);
		fab.setClosedOnTouchOutside(true);
		
		// Index i ties drawables[i], labels[i] and switch case i together: 0 is set, 1 is save, 2
		// is zoom. The three must stay in the same order.
		for (int i = 0; i < drawables.length; i++) {
			FloatingActionButton fabButton = new FloatingActionButton(this);
			fabButton.setButtonSize(FloatingActionButton.SIZE_MINI);
			fabButton.setLabelText(labels[i]);
			fabButton.setImageResource(drawables[i]);
			fabButton.setColorNormalResId(R.color.action_bar);
			fabButton.setColorPressedResId(R.color.colorAccent);
			fabButton.setColorRippleResId(R.color.white);
			fab.addMenuButton(fabButton);
			
			View.OnClickListener listener = null;
			switch (i) {
			case 0:
				listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A page whose image has not been drawn ignores the tap and leaves the
						// menu open.
						if (!images.get(GalleryFragment.selectedIndex).isSelected()) {
							return;
						}
						openSetActivity();
						fab.close(false);
					}
				};
				break;
			case 1:
				listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!images.get(GalleryFragment.selectedIndex).isSelected()) {
							return;
						}
						// The result of this request arrives in onRequestPermissionsResult under
						// code 2, which calls saveImage if permission was granted.
						if (!hasStoragePermission()) {
							ActivityCompat.requestPermissions(ActivityFullScreen.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
						} else {
							saveImage();
						}
						fab.close(true);
					}
				};
				break;
			case 2:
				listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!images.get(GalleryFragment.selectedIndex).isSelected()) {
							return;
						}
						openZoomActivity();
						fab.close(false);
					}
				};
				break;
			}
			fabButton.setOnClickListener(listener);
		}
		
		/*
		 * INTERSTITIAL AD
		 *
		 * Skipped once after a refresh was requested, shown otherwise.
		 */
		if (!needsRefresh) {
			AdsManager.showInterstitial(this);
		} else {
			needsRefresh = false;
		}
		
		/*
		 * LOAD BANNER AD
		 */
		AdsManager.loadBanner(this, false);
		
		/*
		 * STYLING ACTIONBAR
		 */
		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/font.ttf");
		((TextView) toolbar.findViewById(R.id.toolbar_title)).setTypeface(typeFace);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			int color = ContextCompat.getColor(ActivityFullScreen.this, R.color.action_bar);
			actionBar.setBackgroundDrawable(new ColorDrawable(color));
		}
	}
    
	@Override
    protected void onStart() {
    	super.onStart();
    	// Keeps the indicator in step with the shared index each time the screen becomes visible.
    	this.pageIndicator.setCurrentItem(GalleryFragment.selectedIndex);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	switch (requestCode) {
    		case 0: {
    			// Both flags are set before finishing. The main screen shows an interstitial on
    			// its next resume, and this screen skips its interstitial on its next creation.
    			if (resultCode == RESULT_OK) {
    				ActivityMainScreen.needsRefresh = true;
					ActivityFullScreen.needsRefresh = true;
					finishWithResult();
    			}
    			break;
    		}
    	}
    }
    
	@Override
	public void onBackPressed() {
		finishWithResult();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.fullscreen_menu, menu);
		this.menu = menu;
		// The snapshot that finishWithResult compares against.
		favoritesAtStart = new HashSet<>(favorites.getFavorites());
		updateFavoriteIcon();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.action_share:
			// Sharing uses the file that download wrote, so it waits until the image has been
			// drawn.
			if (!images.get(GalleryFragment.selectedIndex).isSelected()) {
				break;
			}
			File imageFile = this.getBaseContext().getFileStreamPath(images.get(GalleryFragment.selectedIndex).getName());
			fileSaver.shareImage(this, imageFile);
			break;
		case android.R.id.home:
			finishWithResult();
			break;
		case R.id.action_favorite:
			if (!images.get(GalleryFragment.selectedIndex).isSelected()) {
				break;
			}
			int strResource;
			// Toggles the favorite: a favorite is removed and favorites_remove is shown, otherwise
			// it is added and favorites_add is shown.
			if (favorites.isFavorite(images.get(GalleryFragment.selectedIndex).getName())) {
				favorites.removeFavorite(images.get(GalleryFragment.selectedIndex).getName());
				strResource = R.string.favorites_remove;
			} else {
				favorites.addFavorite(images.get(GalleryFragment.selectedIndex).getName());
				strResource = R.string.favorites_add;
			}
			Toast.makeText(this, getString(strResource), Toast.LENGTH_LONG).show();
			updateFavoriteIcon();
			break;
		default:
			break;
		}
		// Returns true for every item, including ids not handled above.
		return true;
	}
	
	@Override
	protected void onPause() {
		AdsManager.cancelBannerRefresh(false);
    	super.onPause();
	}
	
	@Override
	protected void onResume() {
		AdsManager.scheduleBannerRefresh(false);
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		AdsManager.pauseBanner(false);
		// Drops retries that are still waiting. A task that is already running is not cancelled.
		retryHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * execute() queues tasks on AsyncTask's serial executor, so pages download one at a time.
	 * imageTask is overwritten without cancelling the previous task.
	 */
	public void loadImage(ImageView imageView, int position) {
		this.loader.setVisibility(View.VISIBLE);
		this.imageTask = new LoadImageTask(imageView, position);
		this.imageTask.execute();
	}
	
}
