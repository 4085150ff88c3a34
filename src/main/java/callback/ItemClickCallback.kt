/*
 * Row callbacks for the adapter. A tap records the row as the fragment's selection and plays the
 * card press. Each bind draws a border around used codes and blurs the code text while the
 * fragment asks for blur.
 */
package callback

import android.content.Context
import android.graphics.BlurMaskFilter
import android.view.View
import android.widget.TextView
import com.cyranex.codelibrary.ItemCallback
import com.cyranex.codelibrary.R
import com.cyranex.codelibrary.fragment.MainFragment

class ItemClickCallback(private val fragment: MainFragment) : ItemCallback {
    override fun invoke(view: View, item: Map<String, String>) {
        // Button presses reach this too, because the adapter calls onItemClick before the button's
        // own callback.
        fragment.selectedView = view
        MainFragment.animateCardPress(view, true)
    }
}

// A used code shows with the c_code_border background; its code is blurred while shouldApplyBlur().
class ItemBindCallback(private val fragment: MainFragment) : ItemCallback {
    override fun invoke(view: View, item: Map<String, String>) {
        val usedCode = view.context.getSharedPreferences("usedCode", Context.MODE_PRIVATE)
        // A row counts as used when either its code or its key is marked. Copies mark the code,
        // and event links mark the key.
        val used = usedCode.getBoolean(item["code"], false) || usedCode.getBoolean(item["key"], false)
        // Passing 0 clears a border left over from the used item this recycled row showed before.
        view.setBackgroundResource(if (used) R.drawable.c_code_border else 0)
        val code = view.findViewById<TextView>(R.id.itemCode)
        // The software layer is set so the text view draws the blur mask filter.
        code.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        // The blur radius follows the text size: a 36 px code gets a 12 px blur. Null removes the
        // blur once it no longer applies.
        code.paint.maskFilter =
            if (fragment.shouldApplyBlur()) BlurMaskFilter(code.textSize / 3, BlurMaskFilter.Blur.NORMAL) else null
        code.invalidate()
    }
}
