/*
 * Sends coupon codes to a registration URL for every saved account. The item button and the
 * toolbar button both end in registerCoupons. It does all posts on an IO coroutine, then returns
 * to the main thread to mark successful codes used, redraw the list and show one result line per
 * account and code. register makes a single form POST and turns IO failures into a failed result
 * instead of throwing.
 */
package callback

import android.content.Context
import android.view.View
import com.cyranex.codelibrary.AppOpenManager
import com.cyranex.codelibrary.ItemCallback
import com.cyranex.codelibrary.R
import com.cyranex.codelibrary.fragment.MainFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

// An item's coupon button: registers its code for the saved accounts.
class CouponInputCallback(private val fragment: MainFragment) : ItemCallback {
    override fun invoke(view: View, item: Map<String, String>) {
        // A fixed tag, not the view's. The test shows that with useInputFrequency set, this tag
        // makes a stored reward not count as valid.
        fragment.actionTag = "couponInput"
        // An item without a code gives an empty list: nothing is posted, and the result dialog has
        // an empty message.
        fragment.showCopyAdConfirm(view) { registerCoupons(fragment, listOfNotNull(item["code"])) }
    }
}

/**
 * Registers each code for each saved account, with its sub-character as the confirm dialog shows
 * it, at R.string.coupon_url; then shows the results and marks the registered codes used.
 */
fun registerCoupons(fragment: MainFragment, codes: List<String>) {
    val activity = fragment.requireActivity()
    // Accounts are stored as a JSON array string. With none saved, "[]" gives an empty list and no
    // request is made.
    val accountList = activity.getSharedPreferences("account", Context.MODE_PRIVATE).getString("accountList", "[]")
    val accounts = fragment.gson.fromJson(accountList, fragment.accountListType)
    fragment.accounts = accounts
    val url = activity.getString(R.string.coupon_url)
    // Read once before the coroutine starts. When a sub combo is set or sub-characters are on,
    // each account's label is sent in place of its sub.
    val useLabel = AppOpenManager.properties.subCombo.isNotEmpty() || AppOpenManager.properties.useSubCharacter
    GlobalScope.launch(Dispatchers.IO) {
        // Every code is sent for every account, in order. Two codes and two accounts make four
        // posts: code1/a1, code1/a2, code2/a1, code2/a2. Each triple keeps the code, the success
        // flag and its result line.
        val results = codes.flatMap { code ->
            accounts.map { account ->
                val (ok, answer) = register(url, account.account, if (useLabel) account.label else account.sub, code)
                Triple(code, ok, "${account.account} $code: $answer")
            }
        }
        // Preference, adapter and dialog work goes back to the main thread, using the activity
        // captured before the launch.
        withContext(Dispatchers.Main) {
            // A code is marked used if any one account succeeded with it, even when another
            // account failed.
            results.filter { it.second }.forEach { fragment.editor.putBoolean(it.first, true) }
            fragment.editor.apply()
            fragment.giftCodeAdapter.notifyDataSetChanged()
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.give_code)
                .setMessage(results.joinToString("\n") { it.third })
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }
}

/**
 * Posts account, sub and code as a URL-encoded form. It returns whether the status was 200,
 * together with the response body on success or the error body otherwise. Only the values are
 * encoded; the keys are fixed.
 */
private fun register(url: String, account: String, sub: String, code: String): Pair<Boolean, String> = try {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    val form = mapOf("account" to account, "sub" to sub, "code" to code).entries
        .joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
    connection.outputStream.use { it.write(form.toByteArray()) }
    val ok = connection.responseCode == HttpURLConnection.HTTP_OK
    // On a non-200 answer the server's message is read from the error stream, so it still reaches
    // the result line.
    ok to (if (ok) connection.inputStream else connection.errorStream).bufferedReader().use { it.readText() }
} catch (e: IOException) {
    // A network failure becomes a failed result carrying the exception text, and the remaining
    // accounts and codes are still tried.
    false to e.toString()
}
