/*
 * Describes an app version offered for download; updateLog may be omitted.
 */
package com.jalvovio.ridefare.data

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val updateLog: String = ""
)
