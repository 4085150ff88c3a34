// Stand-in for Firebase's entry point (not served here): the database and messaging stand-ins hang on it.
package com.google.firebase.ktx

object Firebase
