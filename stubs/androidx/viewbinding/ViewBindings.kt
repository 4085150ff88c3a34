// Stand-in for androidx.viewbinding (not served here): finds a view by id below a root.
package androidx.viewbinding

import android.view.View
import android.view.ViewGroup

object ViewBindings {
    fun <T : View> findChildViewById(rootView: View, id: Int): T? {
        val group = rootView as? ViewGroup ?: return null
        return (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).findViewById<T>(id) }
    }
}
