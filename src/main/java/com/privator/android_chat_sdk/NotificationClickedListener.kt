package com.privator.android_chat_sdk

import com.privator.android_chat_sdk.model.ContactModel

/**
 * Notification clicked listener. When an incoming message notification arrive
 * and it's clicked, this listener is notified.
 */
interface NotificationClickedListener {
    /**
     * onNewMessageNotificationClicked called when a notification is clicked.
     *
     * @param roomStructureKey room structure key
     * @param contactModel participant contains user information.
     */
    fun onNewMessageNotificationClicked(
    roomStructureKey: String,
    contactModel: ContactModel)
}
