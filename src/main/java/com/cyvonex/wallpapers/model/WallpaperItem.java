package com.cyvonex.wallpapers.model;

import java.io.Serializable;

/**
 * One wallpaper of the server list: its file name, the photo URL (path) and the thumbnail URL
 * (url). enabled records whether the thumbnail loaded, selected whether the full photo is shown.
 */
public class WallpaperItem implements Serializable {

    private String name;
    private String path;
    private String url;
    private boolean enabled = false;
    private boolean selected = false;

    public WallpaperItem(String name, String path, String url) {
        this.name = name;
        this.path = path;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
