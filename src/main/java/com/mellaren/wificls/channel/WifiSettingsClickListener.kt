/*
 * Opens the system Wi-Fi settings screen when clicked; if the launch fails, such as with no
 * matching activity, only the stack trace is printed.
 */
package com.mellaren.wificls.channel

import android.content.Intent
import android.view.View
import com.mellaren.wificls.activities.MainActivity

internal class WifiSettingsClickListener(private val activity: MainActivity): View.OnClickListener {
	override fun onClick(view: View?) {
		try {
			activity.startActivity(Intent("android.settings.WIFI_SETTINGS"))
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}
}
