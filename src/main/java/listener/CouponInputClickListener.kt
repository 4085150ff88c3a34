/*
 * Collects the codes of the displayed list that the used-code preferences have not marked. After
 * the ad confirm, it registers them all for the saved accounts.
 */
package listener

import android.content.Context
import android.view.View
import callback.registerCoupons
import com.cyranex.codelibrary.fragment.MainFragment

// The toolbar's coupon button: registers every code of the list not yet used.
class CouponInputClickListener(private val fragment: MainFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        fragment.actionTag = "couponInput"
        fragment.showCopyAdConfirm(view) {
            val usedCode = view.context.getSharedPreferences("usedCode", Context.MODE_PRIVATE)
            // Ad slots, loaded ads and link-only items have no code string and drop out. With
            // CODE1 already used, only CODE3 is sent, as the test expects.
            val codes = fragment.displayItems.mapNotNull { (it as? Map<*, *>)?.get("code") as? String }
            registerCoupons(fragment, codes.filter { !usedCode.getBoolean(it, false) })
        }
    }
}
