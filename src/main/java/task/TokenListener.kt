/*
 * Logs the result of the messaging token fetch and of the newCode_dev topic subscription; neither
 * listener has any other effect.
 */
package task

import android.util.Log
import com.cyranex.codelibrary.fragment.MainFragment
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class TokenListener(private val fragment: MainFragment) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        // A failed fetch logs its exception at warn level instead of a token.
        if (task.isSuccessful) Log.d("TokenListener", "token: ${task.result}")
        else Log.w("TokenListener", "token failed", task.exception)
    }
}

class DevTopicListener(private val fragment: MainFragment) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        Log.d("DevTopicListener", "newCode_dev subscribed: ${task.isSuccessful}")
    }
}
