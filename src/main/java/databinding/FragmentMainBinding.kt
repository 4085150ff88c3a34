/*
 * Holds the main screen's views together: the root layout, the refresh and coupon buttons, the
 * code list, and the toolbar with its title.
 */
package databinding

import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.RecyclerView

class FragmentMainBinding(
    val root: CoordinatorLayout,
    val btnRefresh: ImageView,
    val btnCouponInput: ImageView,
    val rvGiftCodeList: RecyclerView,
    val toolbar: Toolbar,
    val textTitleInToolbar: TextView
)
