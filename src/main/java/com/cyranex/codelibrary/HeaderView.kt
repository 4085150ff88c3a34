/*
 * Two FrameLayout subclasses with no behavior of their own. Their two-argument constructors let
 * layouts inflate them.
 */
package com.cyranex.codelibrary

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class HeaderTopView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)

class HeaderView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs)
