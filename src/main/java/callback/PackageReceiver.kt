/*
 * Logs each package broadcast it gets, with the action and the package name. The test expects one
 * receiver while the screen lives and none after it is destroyed.
 */
package callback

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class PackageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("PackageReceiver", "${intent.action}: ${intent.data?.schemeSpecificPart}")
    }
}
