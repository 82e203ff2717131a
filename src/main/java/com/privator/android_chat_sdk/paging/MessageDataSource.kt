/*
 * Declares the network side of message paging, fetching the latest page or pages before or after a
 * given message; MessagePager sets listener to receive results and posts loading progress to
 * state.
 */
package com.privator.android_chat_sdk.paging

import android.arch.lifecycle.MutableLiveData
import com.privator.android_chat_sdk.networking.NetworkState
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.twilio.chat.Channel

internal interface MessageDataSource {

    var listener: PagingListener?

    var state: MutableLiveData<NetworkState>

    fun fetchLatest(channel: Channel?)

    fun fetchPrevious(channel: Channel?, message: ChatMessage)

    fun fetchAfter(channel: Channel?, message: ChatMessage)

    fun synchronize(channel: Channel)

    fun pause()

    fun dispose()
}
