/*
 * Fetches a wallpaper list from a server and shows it as a thumbnail grid, either all items or
 * only favourites. onCreateView builds the views and helpers, starts ImageListLoader, sizes the
 * grid, and binds the still-empty images list to an adapter. The loader later appends parsed items
 * to that same list and notifies the adapter. populateGrid switches between the full list and the
 * items AppPreferences marks as favourites. A tap on an enabled item opens ActivityFullScreen with
 * the list shown and records the tapped position in selectedIndex.
 */
package com.cyvonex.wallpapers;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.picturefyapps.kawaiicatswallpapers.R;
import com.cyvonex.wallpapers.adapter.PhotoGridAdapter;
import com.cyvonex.wallpapers.model.AppPreferences;
import com.cyvonex.wallpapers.model.WallpaperFileHelper;
import com.cyvonex.wallpapers.model.WallpaperItem;

import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class GalleryFragment extends Fragment {
    final private static String TAG = GalleryFragment.class.getSimpleName();
    /**
     * Static, so it is shared by every instance; it holds a position within whichever list was
     * shown when the item was tapped.
     */
    public static int selectedIndex = 0;
    private PhotoGridAdapter adapter;
    public AppPreferences favorites;
    /**
     * Rebuilt each time the favourites view is shown; favourite-item taps index into it.
     */
    private List<WallpaperItem> favoriteImages;
    /**
     * Computed in setupGrid and passed to every adapter created in populateGrid.
     */
    private int columnWidth;
    private GridView gridView;
    private List<WallpaperItem> images;
    private ProgressBar progressBar;
    /**
     * Set true only once the favourites branch of populateGrid has bound its adapter.
     */
    public boolean showingFavorites = false;
    private WallpaperFileHelper fileHelper;
    private TextView noInternetView;

    public static GalleryFragment newInstance() {
        return new GalleryFragment();
    }

    /**
     * Reads the list into loaded on the background thread. images, which the grid's adapter reads
     * on the main thread, only gets the items in onPostExecute, on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    private class ImageListLoader extends AsyncTask<Void, Void, Void> {
        private Exception error;
        private final List<WallpaperItem> loaded = new ArrayList<>();

        private ImageListLoader() {
        }

        private String readStream(InputStream is) {
            // "\\A" matches only at the start of input, so next() returns the whole stream as one
            // token; an empty stream yields "".
            Scanner s = new Scanner(is).useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        }

        protected Void doInBackground(Void... params) {
            try {
                // Spaces become %20 so the folder name can be used in the query string and in
                // every item URL.
                String serverFolder = GalleryFragment.this.getString(R.string.server_folder_name).replaceAll(" ", "%20");
                URL requestURL = new URL("http://wallpapers.example/wallpapers/gallery/wallpaperslist.php?folder=" + serverFolder);
                HttpURLConnection conn = (HttpURLConnection) requestURL.openConnection();
                conn.setRequestMethod("GET");
                conn.setDoOutput(true);
                conn.connect();

                String allWallpapers = readStream(conn.getInputStream());
                conn.disconnect();
                // A response of two characters or fewer takes the error path, which leads to a
                // retry.
                if (allWallpapers.length() <= 2) {
                    throw new Exception("empty");
                }
                // Photo names and thumbnail names are two '~'-terminated lists; names within a list are split by '|'
                int thumbStart = allWallpapers.indexOf("~", 0);
                // The character just before the first '~' is dropped too. For example,
                // "a.jpg|b.jpg|~t1|t2~" gives photos "a.jpg|b.jpg" and thumbs "t1|t2". With no
                // '~', indexOf returns -1, substring throws, and the catch turns that into a
                // retry.
                String wallpapersList = allWallpapers.substring(0, thumbStart - 1);
                String thumbsList = allWallpapers.substring(thumbStart + 1, allWallpapers.indexOf("~", thumbStart + 1));
                String[] wallpapersArray = wallpapersList.split("\\|");
                String[] thumbsArray = thumbsList.split("\\|");

                boolean thumbsDontExist = false;
                // The single token "thumbs_error" means there are no thumbnails, so each item then
                // uses its full photo URL as its thumbnail.
                if (thumbsArray.length == 1 && thumbsArray[0].contentEquals("thumbs_error")) {
                    thumbsDontExist = true;
                }
                // Thumbnails pair with photos by position; a thumbs list shorter than the photo
                // list throws inside the loop and is caught below.
                for (int index = 0; index < wallpapersArray.length; index++) {
                    String thumbUrl = "http://wallpapers.example/wallpapers/gallery/" + serverFolder + "/photos/" + wallpapersArray[index].replaceAll(" ", "%20");
                    if (!thumbsDontExist) {
                        thumbUrl = "http://wallpapers.example/wallpapers/gallery/" + serverFolder + "/thumbs/" + thumbsArray[index].replaceAll(" ", "%20");
                    }
                    // The item keeps the raw name and the two %20-encoded URLs.
                    WallpaperItem wallpaperItem = new WallpaperItem(wallpapersArray[index], "http://wallpapers.example/wallpapers/gallery/" + serverFolder + "/photos/" + wallpapersArray[index].replaceAll(" ", "%20"), thumbUrl);
                    this.loaded.add(wallpaperItem);
                }
            } catch (Exception e) {
                // Any failure, network or parsing, is kept for onPostExecute. Items already added
                // to loaded are then dropped, because the error path returns before they are
                // copied.
                this.error = e;
            }
            return null;
        }

        /**
         * While the fragment is attached, shows the no-connection message and starts a fresh loader
         * after 5000 ms. This repeats on every failure with no limit until it is detached.
         */
        private void showRetry() {
            if (!GalleryFragment.this.isAdded()) {
                return;
            }
            noInternetView.setVisibility(View.VISIBLE);
            // The no-argument Handler binds to the current thread's looper; showRetry runs from
            // onPostExecute on the main thread, so the retry also starts there.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // A new loader is created because an AsyncTask instance can only be executed
                    // once.
                    new ImageListLoader().execute();
                }
            }, 5000);
        }

        protected void onPostExecute(Void result) {
            if (this.error != null) {
                Log.d(TAG, "failed: " + this.error.getMessage());
                showRetry();
                return;
            }
            Log.d(TAG, "done");
            // The items reach images and the adapter only here, on the main thread.
            GalleryFragment.this.images.addAll(this.loaded);
            GalleryFragment.this.adapter.notifyDataSetChanged();
            // The progress bar and the no-connection text give way to the grid, reversing what
            // onCreateView set.
            GalleryFragment.this.progressBar.setVisibility(View.GONE);
            noInternetView.setVisibility(View.GONE);
            GalleryFragment.this.gridView.setVisibility(View.VISIBLE);
        }
    }

    private void setupGrid() {
        // One density-independent pixel in pixels, used for padding and spacing.
        float cellPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());
        // Column count plus one gaps of cellPadding cover both edges and the spaces between
        // columns. For example, a 1080 px screen at density 3 gives cellPadding 3, and 3 columns
        // give (1080 - 4*3) / 3 = 356 px.
        this.columnWidth = (int) ((this.fileHelper.getScreenWidth() - (this.favorites.getColumnCount() + 1) * cellPadding) / this.favorites.getColumnCount());
        this.gridView.setNumColumns(this.favorites.getColumnCount());
        this.gridView.setColumnWidth(this.columnWidth);
        // Columns keep the computed width.
        this.gridView.setStretchMode(GridView.NO_STRETCH);
        int padding = (int) cellPadding;
        this.gridView.setPadding(padding, padding, padding, padding);
        this.gridView.setHorizontalSpacing(padding);
        this.gridView.setVerticalSpacing(padding);
    }

    public void populateGrid(boolean showFavorites) {
        if (showFavorites) {
            // images is created in onCreateView, so it is null only if this runs before the view
            // exists.
            if (this.images == null) {
                Toast.makeText(getActivity(), getString(R.string.no_wallpapers_error), Toast.LENGTH_SHORT).show();
            } else if (this.favorites.getFavorites().size() == 0) {
                Toast.makeText(getActivity(), getString(R.string.no_favorites_error), Toast.LENGTH_SHORT).show();
                // Falls back to the full grid once; the false branch never calls back here.
                populateGrid(false);
            } else {
                this.favoriteImages = new ArrayList<>();
                // The filter keeps the order of images and covers only items loaded so far.
                for (WallpaperItem image : this.images) {
                    if (this.favorites.isFavorite(image.getName())) {
                        this.favoriteImages.add(image);
                    }
                }
                this.adapter = new PhotoGridAdapter(getActivity(), this.favoriteImages, this.columnWidth);
                this.gridView.setAdapter(this.adapter);
                this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // Taps on disabled items do nothing.
                        if (GalleryFragment.this.favoriteImages.get(position).isEnabled()) {
                            Intent intent = new Intent(GalleryFragment.this.getActivity(), ActivityFullScreen.class);
                            GalleryFragment.selectedIndex = position;
                            // The cast works because favoriteImages is an ArrayList.
                            intent.putExtra("allImages", (Serializable) GalleryFragment.this.favoriteImages);
                            // Started through the activity, so the result with request code 0 goes
                            // to the host activity, not to this fragment.
                            GalleryFragment.this.getActivity().startActivityForResult(intent, 0);
                        }
                    }
                });
                this.showingFavorites = true;
            }
        } else {
            this.adapter = new PhotoGridAdapter(getActivity(), this.images, this.columnWidth);
            this.gridView.setAdapter(this.adapter);
            this.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Intent i = new Intent(GalleryFragment.this.getActivity(), ActivityFullScreen.class);
                    if (GalleryFragment.this.images.get(position).isEnabled()) {
                        GalleryFragment.selectedIndex = position;
                        i.putExtra("allImages", (Serializable) GalleryFragment.this.images);
                        GalleryFragment.this.getActivity().startActivityForResult(i, 0);
                    }
                }
            });
            this.showingFavorites = false;
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A fresh empty list on each view creation, so items are never reused across views and a
        // new load starts.
        this.images = new ArrayList<>();
        this.favorites = new AppPreferences(getActivity());
        View rootView = inflater.inflate(R.layout.fragment_grid, container, false);
        this.gridView = rootView.findViewById(R.id.grid_view);
        // The grid stays hidden and the spinner shows until onPostExecute swaps them.
        this.gridView.setVisibility(View.GONE);
        this.progressBar = rootView.findViewById(R.id.pbLoader);
        this.progressBar.setVisibility(View.VISIBLE);
        noInternetView = rootView.findViewById(R.id.textViewNoInternet);
        noInternetView.setVisibility(View.GONE);
        this.fileHelper = new WallpaperFileHelper(getActivity());
        if (this.images.size() == 0) {
            new ImageListLoader().execute();
        }
        // Needs fileHelper and favorites, both created above. It must also run before
        // populateGrid so columnWidth is set.
        setupGrid();
        populateGrid(false);
        return rootView;
    }
}
