/*
 * Shows a mixed list of code maps and native ads in a RecyclerView. A loaded ad gets a padded text
 * view with its headline. A code map gets the item layout with its title, its code and up to three
 * buttons. Clicks and binds go to callbacks the owner sets. Diff matches maps by "key", so a
 * refreshed list updates row by row.
 */
package com.cyranex.codelibrary

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAd

/**
 * Receives the clicked or bound view and that row's map.
 */
typealias ItemCallback = (View, Map<String, String>) -> Unit

/**
 * Lists code maps (key, title, code, link, input) and the native ads that take the ad slots.
 * A map with "ad" is a slot that no ad has filled yet and shows nothing.
 */
class CodeListAdapter(private val activity: Activity) : ListAdapter<Any, RecyclerView.ViewHolder>(Diff) {
    /**
     * Every callback is optional; a null one makes its click do nothing.
     */
    var onItemClick: ItemCallback? = null
    var onCopyClick: ItemCallback? = null
    var onEventLinkClick: ItemCallback? = null
    var onCouponInputClick: ItemCallback? = null
    var onItemBind: ItemCallback? = null

    /**
     * Type 1 is a loaded NativeAd. Type 0 covers everything else, including slot maps no ad has
     * filled.
     */
    override fun getItemViewType(position: Int) = if (getItem(position) is NativeAd) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // An ad row is only a text view with 40 px padding: it has no buttons and no callbacks.
        val view = if (viewType == 1) TextView(activity).apply { setPadding(40, 40, 40, 40) }
        else LayoutInflater.from(activity).inflate(R.layout.item_code, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        val item = getItem(position)
        if (item is NativeAd) {
            (view as TextView).text = item.headline
            // Ad rows return here, so no callback ever receives a NativeAd.
            return
        }
        @Suppress("UNCHECKED_CAST")
        item as Map<String, String>
        // GONE makes the slot take no space while it keeps its position in the list.
        view.visibility = if ("ad" in item) View.GONE else View.VISIBLE
        view.findViewById<TextView>(R.id.itemTitle).text = item["title"]
        view.findViewById<TextView>(R.id.itemCode).text = item["code"]
        bindButton(view, R.id.btnCopy, item["code"], item, onCopyClick)
        bindButton(view, R.id.btnEventLink, item["link"], item, onEventLinkClick)
        bindButton(view, R.id.btnCoupon, item["input"], item, onCouponInputClick)
        // Set on every bind because holders are reused; the lambda captures this position's map.
        view.setOnClickListener { onItemClick?.invoke(view, item) }
        // Runs last, so it can override the background set earlier, such as the used-code border.
        onItemBind?.invoke(view, item)
    }

    // A button shows only when the item has a value for it; pressing it selects the item first.
    private fun bindButton(view: View, id: Int, value: String?, item: Map<String, String>, click: ItemCallback?) {
        view.findViewById<View>(id).apply {
            // Missing and empty values both hide the button. The second test entry has a link but
            // no code, so only its event-link button shows.
            visibility = if (value.isNullOrEmpty()) View.GONE else View.VISIBLE
            setOnClickListener {
                // The selection gets the whole row, while the action gets the pressed button, and
                // the selection comes first.
                onItemClick?.invoke(view, item)
                click?.invoke(it, item)
            }
        }
    }

    object Diff : DiffUtil.ItemCallback<Any>() {
        /**
         * The same object, or two maps with equal "key" values. Two maps without a key, such as ad
         * slots, count as the same item because null equals null.
         */
        override fun areItemsTheSame(oldItem: Any, newItem: Any) =
            oldItem === newItem || oldItem is Map<*, *> && newItem is Map<*, *> && oldItem["key"] == newItem["key"]

        /**
         * Maps compare by their entries; other items by their own equals.
         */
        override fun areContentsTheSame(oldItem: Any, newItem: Any) = oldItem == newItem
    }
}
