// Stand-in for a framework class of a later Android than the SDK 35 that runs here. Robolectric's
// shadow of WallpaperManager names it in its members, so WallpaperManager can't load without it.
// Nothing here uses it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
