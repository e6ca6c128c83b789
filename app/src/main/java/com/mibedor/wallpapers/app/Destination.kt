package com.mibedor.wallpapers.app

/**
 * The screen MainActivity shows next; None once it has been shown.
 */
enum class Destination {
    Main, Viewer, Crop, None
}
