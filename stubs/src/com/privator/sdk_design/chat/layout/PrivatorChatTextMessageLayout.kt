/* Stand-in (see README): the maker's design library is not served; this is a small replacement, views built in code. */
package com.privator.sdk_design.chat.layout

import android.content.Context
import android.graphics.Color
import android.widget.TextView

/**
 * A text chat row; [style] colours the bubble and its text from a style resource
 * (android:textColor and android:background, plain colours).
 */
class PrivatorChatTextMessageLayout(context: Context) : PrivatorBaseChatMessageLayout(context) {

    val messageTextView: TextView? = TextView(context)

    init {
        setContentView(messageTextView!!)
        dataViewContainer!!.setPadding(24, 12, 24, 12)
    }

    fun style(styleResId: Int) {
        val values = context.obtainStyledAttributes(styleResId, intArrayOf(android.R.attr.textColor, android.R.attr.background))
        try {
            messageTextView!!.setTextColor(values.getColor(0, Color.BLACK))
            dataViewContainer!!.setBackgroundColor(values.getColor(1, Color.TRANSPARENT))
        } finally {
            values.recycle()
        }
    }
}
