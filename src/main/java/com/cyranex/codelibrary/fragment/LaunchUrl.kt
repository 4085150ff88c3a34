/*
 * Opens the given URL from the activity with an ACTION_VIEW intent.
 */
package com.cyranex.codelibrary.fragment

import android.app.Activity
import android.content.Intent
import android.net.Uri

fun launchUrl(url: String, activity: Activity) {
    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
