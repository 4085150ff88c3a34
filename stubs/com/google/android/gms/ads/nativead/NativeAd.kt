// Stand-in for Google Mobile Ads' native ad (an ad service): it says that it is an ad until destroyed.
package com.google.android.gms.ads.nativead

import com.google.android.gms.ads.VideoOptions

class NativeAd internal constructor() {
    private var destroyed = false

    /**
     * The text is fixed here; a real native ad's headline comes from the served ad.
     */
    val headline: String? get() = if (destroyed) null else "광고 · 테스트 광고"

    fun destroy() {
        destroyed = true
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

class NativeAdOptions private constructor() {
    class Builder {
        fun setVideoOptions(videoOptions: VideoOptions) = this
        fun build() = NativeAdOptions()
    }
}
