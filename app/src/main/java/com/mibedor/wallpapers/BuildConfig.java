package com.mibedor.wallpapers;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.wallpapershd.BestTractorWallpaper";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "BestTractorWallpaper";
    public static final int VERSION_CODE = 17;
    public static final String VERSION_NAME = "1.6";
}
