/*
 * Fixed set of three tabs, each pairing a route string with a string-resource label.
 */
package com.melbetro.app

import androidx.annotation.StringRes

sealed class Tab(val route: String, @StringRes val labelRes: Int) {
    data object Upload : Tab("tab_upload", R.string.tab_upload)
    data object Report : Tab("tab_report", R.string.tab_report)
    data object Profile : Tab("tab_profile", R.string.tab_profile)
}
