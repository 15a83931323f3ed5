package android.app.wallpaper

/** API 36 class named by Robolectric's ShadowWallpaperManager; SDK 35's android-all lacks it. */
class WallpaperDescription
