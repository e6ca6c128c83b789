/*
 * Describes one start-screen row by resource ids plus its click action.
 */
package com.mibedor.wallpapers.adapter

data class AppData(val iconResId: Int,
                   val titleResId: Int,
                   val subtitleResId: Int,
                   val action: AppAction,
                   var bundleId: Int = 0)
