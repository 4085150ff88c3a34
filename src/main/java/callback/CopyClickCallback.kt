/*
 * Shared button handler for copy and event links. It records the button's tag as the current
 * action, then passes the item's chosen field and its key to the fragment once the ad confirm lets
 * it through.
 */
package callback

import android.view.View
import com.cyranex.codelibrary.ItemCallback
import com.cyranex.codelibrary.fragment.MainFragment

// The copy button: copies the item's code, after the ad confirm when one is due.
open class CopyClickCallback(
    private val fragment: MainFragment,
    private val field: String = "code"
) : ItemCallback {
    override fun invoke(view: View, item: Map<String, String>) {
        // The button must carry a String tag; any other tag makes this cast throw.
        fragment.actionTag = view.tag as String
        fragment.showCopyAdConfirm(view) {
            // A missing field or key is passed as an empty string.
            fragment.handleCodeClick(view, item[field] ?: "", item["key"] ?: "")
        }
    }
}

// The event-link button: opens the item's link, after the ad confirm when one is due.
class EventLinkCallback(fragment: MainFragment) : CopyClickCallback(fragment, "link")
