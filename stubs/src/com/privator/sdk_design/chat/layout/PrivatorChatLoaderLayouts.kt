/* Stand-in (see README): the maker's design library is not served; this is a small replacement, views built in code. */
package com.privator.sdk_design.chat.layout

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

/**
 * A row with a centred spinner.
 */
open class PrivatorChatLoaderLayout(context: Context) : FrameLayout(context) {
    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        addView(ProgressBar(context), LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }
}

/** Shown while the first messages of an empty chat load. */
class PrivatorChatEmptyLoaderLayout(context: Context) : PrivatorChatLoaderLayout(context)

/** Shown at the oldest end while older messages load. */
class PrivatorChatNetworkLoaderLayout(context: Context) : PrivatorChatLoaderLayout(context)
