// Stand-in for Firebase Cloud Messaging (a remote service): one token per install, made at
// random, and the topics subscribed to; both answer with completed tasks.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /**
     * Made anew on each run; a real token persists across app restarts.
     */
    private val installToken = UUID.randomUUID().toString()
    val topics = mutableSetOf<String>()

    val token: Task<String> get() = Tasks.forResult(installToken)

    fun subscribeToTopic(topic: String): Task<Void> {
        topics += topic
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = instance
    }
}
