/*
 * Hosts the gallery fragment beneath a navigation drawer whose five rows show all wallpapers or
 * favorites, open store pages, or show the credits dialog. Ads are set up in onCreate, and banner
 * refresh is cancelled in onPause and rescheduled in onResume. An interstitial appears on resume
 * when the static needsRefresh flag is set. A RESULT_OK result for request code 0 makes the
 * fragment reload its favorites, and the grid is rebuilt when favorites are showing.
 */
package com.cyvonex.wallpapers;

import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.picturefyapps.kawaiicatswallpapers.R;
import com.cyvonex.wallpapers.adapter.NavDrawerAdapter;
import com.cyvonex.wallpapers.model.AdsManager;

public class ActivityMainScreen extends AppCompatActivity {

	public static Handler handler;
	public static Runnable refreshRunnable;
	/**
	 * Set by ActivityFullScreen after a wallpaper is set. onResume reads it once, shows an
	 * interstitial and clears it.
	 */
	public static boolean needsRefresh = false;

	private static final String logTag = ActivityMainScreen.class.getSimpleName();
	private GalleryFragment controller;
	private DrawerLayout drawerLayout;

	private void openDeveloperPage() {
		String developerId = ActivityMainScreen.this.getResources().getString(R.string.developer_id);
		// Spaces in developer_id become "+" for the query, so "Foo Bar" gives id=Foo+Bar.
		Uri uri = Uri.parse("https://play.google.com/store/apps/developer?id=" + developerId.replaceAll(" ", "+"));
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		// NO_HISTORY keeps the store page out of the back stack, and NEW_DOCUMENT with
		// MULTIPLE_TASK opens it in its own task.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
					Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
					Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		}
		else{
			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
					Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
					Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		}
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			// The fallback opens the same address in a plain ACTION_VIEW intent without the flags.
			String url = "https://play.google.com/store/apps/developer?id=" + developerId.replaceAll(" ", "+");
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	private void openMarketPage() {
		String base = "market://details?id=";
		// The market: scheme needs a store app to handle it. The catch block falls back to a web
		// address for when none is installed.
		Uri uri = Uri.parse(base + this.getApplicationContext().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
					Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
					Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		}
		else{
			goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
					Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
					Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		}
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			String url = "http://play.google.com/store/apps/details?id=" + ActivityMainScreen.this
					.getApplicationContext().getPackageName();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	/**
	 * Display the main fragment.
	 */
	private void showMainFragment() {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// Replaces whatever fragment container_body holds with the single GalleryFragment instance
		// made in onCreate.
		transaction.replace(R.id.container_body, this.controller);
		transaction.commit();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Inflated without a parent, so its size and centering come only from the layout
			// params passed below.
			View customNav = getLayoutInflater().inflate(R.layout.abs_layout, null);
			ActionBar.LayoutParams layoutParams = new ActionBar.
					LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			actionBar.setCustomView(customNav, layoutParams);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
			// A transparent icon hides the action bar logo while the home button stays enabled.
			actionBar.setIcon(android.R.color.transparent);
			actionBar.setHomeButtonEnabled(true);
		}

	}

	public void showCreditsDialog() {
		final Dialog aboutDialog = new Dialog(this);
		aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		aboutDialog.setContentView(R.layout.dialog_credits);
		aboutDialog.findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aboutDialog.dismiss();
			}
		});
		aboutDialog.findViewById(R.id.button_contact).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aboutDialog.dismiss();
				Intent email = new Intent(Intent.ACTION_SEND);
				email.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.contact_email)});
				// The message/rfc822 type limits the chooser to apps that handle email.
				email.setType("message/rfc822");
				ActivityMainScreen.this.startActivity(Intent.createChooser(email, ActivityMainScreen.this.getResources().getString(R.string.about_choose_email)));
			}

		});
		aboutDialog.findViewById(R.id.button_privacy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aboutDialog.dismiss();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://wallpapers.example/privacy/")));
			}

		});
		aboutDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 0:
				if (resultCode == RESULT_OK) {
					// Reloads the fragment's favorites after a child screen changed them. The grid
					// is rebuilt only while it is showing favorites.
					this.controller.favorites.loadFavorites();
					if (this.controller.showingFavorites) {
						this.controller.populateGrid(true);
					}
				}
				break;
		}
	}

	/**
	 * Set up ads, the navigation drawer, the toolbar and the main fragment.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView adds content to the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Called first in onCreate, before any other ad call in this activity.
		AdsManager.initAds(this);

		this.controller = GalleryFragment.newInstance();
		this.drawerLayout = findViewById(R.id.drawer_layout);

		//NavigationDrawer
		final ListView navigationDrawerListView = findViewById(R.id.listviewtest);
		int[] drawables = {R.drawable.all, R.drawable.favorites, R.drawable.more_apps, R.drawable.rate, R.drawable.about};
		String[] labels = {
				getResources().getString(R.string.navbar_all),
				getResources().getString(R.string.navbar_favorites),
				getResources().getString(R.string.navbar_more),
				getResources().getString(R.string.navbar_rate),
				getResources().getString(R.string.navbar_about)};

		NavDrawerAdapter adapter = new NavDrawerAdapter(this, drawables, labels);

		navigationDrawerListView.setAdapter(adapter);
		navigationDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			// Positions follow the order of the drawables and labels arrays above. An unknown
			// position returns without closing the drawer.
			switch (position) {
				case 0:
					controller.populateGrid(false);
					break;
				case 1:
					controller.populateGrid(true);
					break;
				case 2:
					openDeveloperPage();
					break;
				case 3:
					openMarketPage();
					break;
				case 4:
					showCreditsDialog();
					break;
				default:
					return;
			}
			ActivityMainScreen.this.drawerLayout.closeDrawers();
		}
		});

		final Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Found through the support fragment manager, while the gallery fragment uses the
		// framework manager in showMainFragment.
		FragmentDrawer drawerFragment = (FragmentDrawer)
				getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);

		drawerFragment.setupDrawer(
				this.drawerLayout,
				toolbar);

		showMainFragment();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AdsManager.pauseBanner(true);
	}

	@Override
	protected void onPause() {
		AdsManager.cancelBannerRefresh(true);
		super.onPause();
	}

	@Override
	protected void onResume() {
		AdsManager.scheduleBannerRefresh(true);
		super.onResume();
		// Shows the interstitial once per flag and then clears it.
		if (needsRefresh) {
			AdsManager.showInterstitial(this);
			needsRefresh = false;
		}
	}

}
