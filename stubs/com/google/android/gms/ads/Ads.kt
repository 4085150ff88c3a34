// Stand-in for Google Mobile Ads (an ad service): every load succeeds and hands its ad over on
// the main thread.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.rewarded.RewardItem

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class VideoOptions private constructor() {
    class Builder {
        fun build() = VideoOptions()
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(reward: RewardItem)
}

class AdLoader private constructor(private val builder: Builder) {
    /**
     * Ignores the request and never fails, unlike the real AdLoader, which fetches an ad over the
     * network and can call onAdFailedToLoad.
     */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            builder.nativeListener?.onNativeAdLoaded(NativeAd())
            builder.adListener?.onAdLoaded()
        }
    }

    class Builder(context: Context, adUnitId: String) {
        internal var nativeListener: NativeAd.OnNativeAdLoadedListener? = null
        internal var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { nativeListener = listener }
        fun withAdListener(listener: AdListener) = apply { adListener = listener }
        fun withNativeAdOptions(options: NativeAdOptions) = this
        fun build() = AdLoader(this)
    }
}
