/*
 * Full-screen callback for the copy rewarded ad. It drops the ad and requests a new one both when
 * the ad is closed and when it fails to show.
 */
package com.cyranex.codelibrary.fragment

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback

// A rewarded ad shows once: when it is gone the next one loads.
class RewardedAdContentCallback(private val fragment: MainFragment) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        // Cleared first, so a click made while the next ad loads finds no ad and takes the
        // unrewarded path.
        fragment.copyRewardedAd = null
        fragment.loadRewardedAd()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) = onAdDismissedFullScreenContent()
}
