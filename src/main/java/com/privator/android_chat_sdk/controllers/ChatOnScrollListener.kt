package com.privator.android_chat_sdk.controllers

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * Asks for older messages when the list shows its oldest end (the last adapter position).
 */
internal class ChatOnScrollListener(private val controller: ChatController) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val count = recyclerView.adapter?.itemCount ?: return
        if (count > 0 && layoutManager.findLastVisibleItemPosition() == count - 1)
            controller.dataSource?.loadPrevious(controller.twilioChannel)
    }
}
