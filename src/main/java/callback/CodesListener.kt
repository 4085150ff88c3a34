/*
 * Turns the database snapshot of codes into the fragment's lists and records which positions are
 * ad slots. It then pushes a copy of the list to the adapter and closes the progress dialog. On
 * cancel it only logs the error and closes the dialog.
 */
package callback

import android.util.Log
import com.cyranex.codelibrary.fragment.MainFragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

// Reads the codes at R.string.docCodes into the list; entries with "ad" are the ad slots.
class CodesListener(private val fragment: MainFragment) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // The snapshot value is turned back into JSON and parsed with mapListType so that it
        // becomes a list of string maps. An absent node parses to null, and the fallback makes
        // that an empty list.
        val list: List<Map<String, String>> =
            fragment.gson.fromJson(fragment.gson.toJson(snapshot.value), fragment.mapListType) ?: listOf()
        fragment.items = list
        fragment.displayItems = list.toMutableList()
        // For example, with the entries c1, c2, an ad entry and c3, the ad indices are [2].
        fragment.adIndices = list.indices.filter { "ad" in list[it] }
        fragment.giftCodeAdapter.submitList(fragment.displayItems.toList())
        fragment.refreshGiftCodes()
        fragment.progressDialog?.dismiss()
    }

    override fun onCancelled(error: DatabaseError) {
        Log.w("CodesListener", error.message)
        fragment.progressDialog?.dismiss()
    }
}
