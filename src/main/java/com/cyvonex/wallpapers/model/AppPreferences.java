/*
 * Reads and writes app settings in one SharedPreferences store: column count, gallery name, a
 * stored wallpaper count used by the background check, a GDPR flag and a favorites list. Favorites
 * are read into the in-memory list at construction. Every add or remove rewrites the whole list as
 * a single semicolon-joined string.
 */
package com.cyvonex.wallpapers.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.picturefyapps.kawaiicatswallpapers.R;

import java.util.ArrayList;

/**
 * Wrapper over the private "AwesomeWallpapers" preferences file. Favorites are also kept in
 * memory.
 */
public class AppPreferences {

    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private ArrayList<String> favorites;
    private Context context;

    public AppPreferences(Context context) {
        this.context = context;
        this.prefs = this.context.getSharedPreferences("AwesomeWallpapers", Context.MODE_PRIVATE);
        this.favorites = new ArrayList<>();
        loadFavorites();
    }

    /**
     * Each name gets a trailing ';', so ["a","b"] is stored as "a;b;"; a name that itself contains
     * ';' would come back as two entries.
     */
    private void saveFavorites() {
        editor = prefs.edit();
        String result = "";
        for (String key : favorites) {
            result = result.concat(key + ";");
        }
        editor.putString("favorites", result);
        // apply() writes asynchronously; the in-memory list is already up to date before it runs.
        editor.apply();
    }

    public int getColumnCount() {
        // Defaults to 2 when no value was ever stored; nothing in this class writes this key.
        return prefs.getInt("no_of_columns", 2);
    }

    public void setTotalWallpapers(int n) {
        editor = prefs.edit();
        editor.putInt("total_wallpapers_no", n);
        editor.apply();
    }

    public void addFavorite(String name) {
        // Duplicates are not checked, so adding a name twice stores it twice, and one
        // removeFavorite then removes only the first copy.
        favorites.add(name);
        saveFavorites();
    }

    public String getGalleryName() {
        // Falls back to the app_name string while no gallery name is stored.
        return prefs.getString("gallery_name", this.context.getResources().getString(R.string.app_name));
    }

    public void removeFavorite(String name) {
        favorites.remove(name);
        saveFavorites();
    }

    public void loadFavorites() {
        String stored = prefs.getString("favorites", "");
        this.favorites.clear();
        if (stored.length() > 0) {
            // Empty pieces are skipped, so "a;;b;" yields ["a","b"].
            String[] parts = stored.split(";");
            for (String entry : parts)
                if (!entry.isEmpty())
                    this.favorites.add(entry);
        }
    }

    public boolean isFavorite(String name) {
        return this.favorites.contains(name);
    }

    public ArrayList<String> getFavorites() {
        // Returns the live list, not a copy; changes made through it are saved only on the next
        // add or remove.
        return favorites;
    }

    public int getTotalWallpapers() {
        // Defaults to 0, so the first check that finds any wallpapers counts them as new.
        return prefs.getInt("total_wallpapers_no", 0);
    }

    public void setGdprAccepted() {
        editor = prefs.edit();
        editor.putBoolean("gdpr", true);
        editor.apply();
    }

    public boolean isGdprAccepted() {
        return prefs.getBoolean("gdpr", false);
    }

}
