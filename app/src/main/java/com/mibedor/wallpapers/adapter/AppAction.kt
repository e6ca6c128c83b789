/*
 * Enumerates four app actions as plain constants, with no data or behaviour.
 */
package com.mibedor.wallpapers.adapter

enum class AppAction {
    GoToMain, OpenAppInGp, MoreApps, Rate
}
