package com.cyranex.codelibrary

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coupon.CouponServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The README's start: does the host's part and launches the app under Robolectric, on the
 * database file of -Ddatabase.file (default stubs/database.json), with the coupon stand-in on
 * -Dcoupon.port. -Daccounts=<json> saves accounts; -Dtap=a,b taps views by tag or id name
 * ("yes" is a dialog's positive button). It prints what the screen shows after each step.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val server = CouponServer.start()
        System.getProperty("accounts")?.let {
            // commit() writes at once, whereas apply() could still be pending when the activity
            // reads the list.
            RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE)
                .edit().putString("accountList", it).commit()
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show(activity)
        // A missing property or stray commas give empty names, which are dropped, so with no taps
        // the loop never runs.
        for (tap in System.getProperty("tap", "").split(',').filter { it.isNotEmpty() }) {
            println("> tap $tap")
            // If no dialog was shown, or the latest one is not an AppCompat dialog, this cast
            // throws and the run stops.
            if (tap == "yes") (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog)
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            else find(activity.window.decorView, tap, activity.resources.getIdentifier(tap, "id", activity.packageName))!!
                .performClick()
            show(activity)
        }
        server.stop(0)
    }

    private fun show(activity: MainActivity) {
        // Work on other threads that posts back to the main looper gets about 1 s (20 × 50 ms) to
        // arrive and run.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val list = activity.findViewById<RecyclerView>(R.id.rvGiftCodeList)
        // Only rows that are laid out are children, not every item in the adapter.
        for (i in 0 until list.childCount) println("item: " + texts(list.getChildAt(i)).joinToString(" | "))
        // Dismissed dialogs stay in the shown list, hence the isShowing filter.
        for (dialog in ShadowDialog.getShownDialogs().filter { it.isShowing }) {
            println("dialog: " + texts(dialog.window!!.decorView).joinToString(" | "))
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        // Reading nextStartedActivity consumes it, so each launch prints only once.
        shadowOf(activity).nextStartedActivity?.let { println("opened: ${it.action} ${it.data}") }
    }

    // The first shown view whose tag is the tap's name, or whose id is
    private fun find(view: View, tag: String, id: Int): View? = when {
        view.visibility != View.VISIBLE -> null
        view.tag == tag || view.id == id -> view
        // The search is depth-first in child order, so a matching parent wins over its children.
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), tag, id) }
        else -> null
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> listOf()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // Button is a TextView, so it has to be tested first.
        view is Button -> listOf("[${view.text}]")
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString() + if (view.paint.maskFilter != null) " (blurred)" else "")
        else -> listOf()
    }
}
