package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class in its method signatures, so
 * on SDK 35 WallpaperManager cannot even be initialised. Its presence lets the shadow load; no
 * SDK 35 path uses it.
 */
public final class WallpaperDescription {
}
