/* Stand-in (see README): the maker's design library is not served; this is a small replacement, views built in code. */
package com.privator.sdk_design.chat.layout

import android.content.Context
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

/**
 * One chat row: a bubble ([dataViewContainer]) that the view holder anchors to the start or end side,
 * holding the subclass's content above the time and, for own messages, the status.
 */
open class PrivatorBaseChatMessageLayout(context: Context) : ConstraintLayout(context) {

    val dataViewContainer: LinearLayout? = LinearLayout(context)
    val timestampTextView: TextView? = TextView(context)
    val statusView: PrivatorChatMessageStatusView? = PrivatorChatMessageStatusView(context)

    init {
        id = View.generateViewId()
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val footer = LinearLayout(context)
        timestampTextView!!.textSize = 11f
        timestampTextView.setTextColor(Color.DKGRAY)
        footer.addView(timestampTextView)
        footer.addView(statusView)
        dataViewContainer!!.id = View.generateViewId()
        dataViewContainer.orientation = LinearLayout.VERTICAL
        dataViewContainer.addView(footer)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.topToTop = LayoutParams.PARENT_ID
        params.startToStart = LayoutParams.PARENT_ID
        addView(dataViewContainer, params)
    }

    /** Puts the content view of a subclass above the time. */
    protected fun setContentView(view: View) = dataViewContainer!!.addView(view, 0)

    fun showStatus(show: Boolean) {
        statusView?.visibility = if (show) View.VISIBLE else View.GONE
    }
}

/**
 * The delivery status of an own message, as a word (placeholder for the design library's icons).
 */
class PrivatorChatMessageStatusView(context: Context) : TextView(context) {

    init {
        textSize = 11f
        setPadding(12, 0, 0, 0)
    }

    fun setAsPending() = show("Sending", Color.GRAY)

    fun setAsSent() = show("Sent", Color.DKGRAY)

    fun setAsSeen() = show("Seen", Color.rgb(0x15, 0x65, 0xC0))

    private fun show(word: String, color: Int) {
        text = word
        setTextColor(color)
    }
}
