package android.app.wallpaper;

/**
 * Host part: Robolectric 4.18.1's WallpaperManager shadow names this class of a later Android
 * release, which SDK 35 lacks, so WallpaperManager can't load under it without this empty one.
 */
public final class WallpaperDescription {
}
