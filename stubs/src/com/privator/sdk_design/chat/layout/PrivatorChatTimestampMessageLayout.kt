/* Stand-in (see README): the maker's design library is not served; this is a small replacement, views built in code. */
package com.privator.sdk_design.chat.layout

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/**
 * A day separator row: one centred label.
 */
class PrivatorChatTimestampMessageLayout(context: Context) : FrameLayout(context) {

    private val label = TextView(context)

    var text: CharSequence?
        get() = label.text
        set(value) {
            label.text = value
        }

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        label.setTextColor(Color.DKGRAY)
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}
