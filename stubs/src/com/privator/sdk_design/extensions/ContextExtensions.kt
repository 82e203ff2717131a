/* Stand-in (see README): the maker's design library is not served; this is a small replacement. */
package com.privator.sdk_design.extensions

import android.content.Context
import android.graphics.Point
import android.util.TypedValue

/**
 * Density-independent pixels to pixels, rounded.
 */
fun Context.dp2px(dp: Float): Int =
        Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics))

/**
 * The screen's size in pixels.
 */
fun Context.getScreenSize(): Point = Point(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
