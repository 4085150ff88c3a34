// Stand-in for Firebase Realtime Database's Kotlin entry point (not served here).
package com.google.firebase.database.ktx

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

val Firebase.database: FirebaseDatabase get() = FirebaseDatabase
