/*
 * Runs a copy-style action behind a rewarded ad. The reward is stored in the fragment's
 * adProperties, saved as JSON through copyEditor, and the list is redrawn before the action runs.
 */
package callback

import android.content.DialogInterface
import android.view.View
import com.cyranex.codelibrary.fragment.MainFragment
import java.time.LocalDateTime

/**
 * The confirm dialog's "yes": shows the rewarded ad and, once the reward is earned, stores it
 * and runs onComplete. Without a loaded ad the action runs unrewarded and another ad is asked for.
 */
class CopyAdConfirmListener(
    private val view: View,
    private val fragment: MainFragment,
    private val onComplete: () -> Unit
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val ad = fragment.copyRewardedAd
        if (ad == null) {
            // Only one load runs at a time, so no second request is made while one is pending. The
            // action still runs, but no reward is stored.
            if (!fragment.isRewardLoading) fragment.loadRewardedAd()
            onComplete()
            return
        }
        ad.show(fragment.requireActivity()) { reward ->
            fragment.adProperties.codeCopyReward = reward.amount
            // Setting the frequency to 0 and stamping the time starts a new reward window. The
            // time is an ISO LocalDateTime string, the same form as the AdProperties default.
            fragment.adProperties.codeCopyFrequency = 0
            fragment.adProperties.rewardDateTime = LocalDateTime.now().toString()
            // Saved as JSON so the reward outlasts the screen; the test reads it back from the
            // adProperties preferences.
            fragment.copyEditor.putString("adProperties", fragment.gson.toJson(fragment.adProperties, fragment.adPropertiesType.type))
            fragment.copyEditor.apply()
            // Rebinds every row so the blur and used state follow the new reward.
            fragment.giftCodeAdapter.notifyDataSetChanged()
            onComplete()
        }
    }
}
