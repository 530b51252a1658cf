// Host shim, not app code: Robolectric 4.18.1's WallpaperManager shadow names this Android 16
// class, which SDK 35's android-all lacks; with it the shadow loads, and WallpaperManager works.
package android.app.wallpaper;

/**
 * Empty: the shadow needs only that the class exists.
 */
public final class WallpaperDescription {
}
