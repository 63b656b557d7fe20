package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 type in its methods; SDK 35 lacks it,
 * and without it the shadow, and so WallpaperManager, can't load. The type is only named, never used.
 */
public final class WallpaperDescription {
}
