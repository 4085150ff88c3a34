/*
 * Loads native ads one after another until every ad slot has one. Each loaded ad is added to the
 * fragment's list, and the list is rebuilt. The next load is requested only while there are fewer
 * ads than slots. The same class logs whether the newCode topic subscription succeeded.
 * FeedAdListener only logs failed loads, and no further load is requested after a failure.
 */
package callback

import android.util.Log
import com.cyranex.codelibrary.fragment.MainFragment
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

// Puts each loaded native ad into the next ad slot, and reports the newCode subscription.
class FeedListener(private val fragment: MainFragment) : NativeAd.OnNativeAdLoadedListener, OnCompleteListener<Void> {
    override fun onNativeAdLoaded(nativeAd: NativeAd) {
        // A fragment that is no longer attached cannot show the ad, so the ad is destroyed at once
        // instead of kept.
        if (!fragment.isAdded) {
            nativeAd.destroy()
            return
        }
        fragment.nativeAds.add(nativeAd)
        fragment.refreshGiftCodes()
        // For example, with ad slots [2], the first ad fills them and no further load is made.
        // Null adIndices counts as zero slots.
        if (fragment.nativeAds.size < (fragment.adIndices?.size ?: 0)) {
            fragment.nativeAdLoader?.loadAd(AdRequest.Builder().build())
        }
    }

    override fun onComplete(task: Task<Void>) {
        Log.d("FeedListener", "newCode subscribed: ${task.isSuccessful}")
    }
}

/**
 * Logs the failure and how many ads are held; slots that stay unfilled show nothing in the
 * adapter.
 */
class FeedAdListener(private val fragment: MainFragment) : AdListener() {
    override fun onAdFailedToLoad(error: LoadAdError) {
        Log.w("FeedAdListener", "native ad failed: ${error.message}, ${fragment.nativeAds.size} loaded")
    }
}
