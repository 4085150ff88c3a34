/*
 * Loads the app properties into the fragment and into the process-wide holder, then sets a flag
 * once they have arrived. A cancelled read logs the error, keeps the previous properties and
 * clears the flag.
 */
package event

import android.util.Log
import com.cyranex.codelibrary.AppOpenManager
import com.cyranex.codelibrary.domain.AppProperties
import com.cyranex.codelibrary.fragment.MainFragment
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

// Reads the properties at R.string.properties_db_header.
class PropertiesListener(private val fragment: MainFragment) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        // Goes through JSON so that Gson builds AppProperties; an absent node gives the default
        // properties.
        fragment.appProperties = fragment.gson.fromJson(fragment.gson.toJson(snapshot.value), AppProperties::class.java)
            ?: AppProperties()
        AppOpenManager.properties = fragment.appProperties
        // Set last, after both places hold the new properties.
        fragment.isLoadedProperties = true
    }

    override fun onCancelled(error: DatabaseError) {
        Log.w("PropertiesListener", error.message)
        fragment.isLoadedProperties = false
    }
}
