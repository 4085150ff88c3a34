// Stand-in for Firebase Realtime Database (a server, not reachable here): it serves the JSON file
// named by the system property "database.file" (default stubs/database.json). As the live
// database does, a listener gets the current value at its path on the main thread after it is
// added; the file is read again for each listener added.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import java.io.File

object FirebaseDatabase {
    val reference get() = DatabaseReference("")
}

class DatabaseReference internal constructor(private val path: String) {
    fun child(pathString: String) = DatabaseReference("$path/$pathString".trim('/'))

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        val key = path to listener
        listening += key
        val value = runCatching { read() }
        // Fires only once; the live database calls the listener again on each later change.
        Handler(Looper.getMainLooper()).post {
            if (key in listening) {
                value.fold({ listener.onDataChange(DataSnapshot(it)) }, { listener.onCancelled(DatabaseError(it.toString())) })
            }
        }
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        listening -= path to listener
    }

    // A missing path gives null, an empty snapshot; an unreadable file cancels the read.
    private fun read(): Any? {
        // Gson gives every number as a Double, while the live database gives whole numbers as
        // Long.
        val root = Gson().fromJson(File(System.getProperty("database.file", "stubs/database.json")).readText(), Any::class.java)
        return path.split('/').filter { it.isNotEmpty() }.fold(root) { node, name ->
            when (node) {
                is Map<*, *> -> node[name]
                is List<*> -> name.toIntOrNull()?.let { node.getOrNull(it) }
                else -> null
            }
        }
    }

    private companion object {
        val listening = mutableSetOf<Pair<String, ValueEventListener>>()
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DataSnapshot internal constructor(val value: Any?)

class DatabaseError internal constructor(val message: String)
