package com.mibedor.wallpapers.app

/**
 * What MainActivity grants when the pending ad ends.
 */
enum class RewardedType {
    None, NextScreen, SetAsWallpaper, SaveToGallery, SetCroppedAsWallpaper, SaveCroppedToGallery, ShareCropped
}
