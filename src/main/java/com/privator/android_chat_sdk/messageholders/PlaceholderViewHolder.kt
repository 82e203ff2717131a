/*
 * Holder for placeholder rows, with no binding logic of its own.
 */
package com.privator.android_chat_sdk.messageholders

import android.support.v7.widget.RecyclerView
import android.view.View

class PlaceholderViewHolder(view: View) : RecyclerView.ViewHolder(view)
