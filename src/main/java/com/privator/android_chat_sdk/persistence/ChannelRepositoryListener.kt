package com.privator.android_chat_sdk.persistence

/**
 * A listener to get the callback from the [ChannelRepository].
 */
interface ChannelRepositoryListener {

    /**
     * The channel repository became ready with local channels and it is ready to be queried.
     */
    fun onChannelRepositoryReadyOffline()

    /**
     * The channel repository became ready and it is ready to be queried.
     */
    fun onChannelRepositoryReady()

    /**
     * A channel has just finished to synchronize.
     */
    fun onChannelRepositorySynced(roomStructureKey: String)
}
