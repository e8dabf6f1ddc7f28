/*
 * Opens this app's store listing by building a details URL from the package name and sending a
 * view intent limited to one package. When no activity can take it, a short toast is shown
 * instead.
 */
package com.velvitia.face.paste.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object StoreLauncher {
    @JvmStatic
    fun openPlayStorePage(activity: Activity) {
        val pkg = activity.packageName
        val playUrl = "https://play.google.com/store/apps/details?id=$pkg"
        launchPlayStoreUrl(activity, playUrl)
    }

    fun launchPlayStoreUrl(activity: Activity, playUrl: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(playUrl)
            // With the package set there is no fallback handler, so a missing package ends in the
            // catch below.
            intent.setPackage("com.android.vending")
            activity.startActivity(intent)
        } catch (anf: ActivityNotFoundException) {
            Toast.makeText(activity.baseContext, "Not installed", Toast.LENGTH_SHORT).show()
        }
    }
}
