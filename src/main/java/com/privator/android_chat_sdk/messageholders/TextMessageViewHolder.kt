/*
 * Fills a text message row through the base holder's hook. It sets the body, limits the text width
 * and styles the bubble as the user's own message or another author's, comparing the author with
 * myAlias.
 */
package com.privator.android_chat_sdk.messageholders

import com.privator.android_chat_sdk.ChatClient
import com.privator.android_chat_sdk.R
import com.privator.android_chat_sdk.persistence.entities.ChatMessage
import com.privator.sdk_design.chat.layout.PrivatorChatTextMessageLayout
import com.privator.sdk_design.extensions.getScreenSize

open class TextMessageViewHolder(private val messageLayout: PrivatorChatTextMessageLayout) : BaseMessageViewHolder(messageLayout) {

    override fun onBindMessage(message: ChatMessage?) {
        if (message == null) return

        val text = messageLayout.messageTextView!!
        text.text = message.messageBody
        // Caps the width at half the screen width, so a 1080px-wide screen gives 540px.
        text.maxWidth = text.context.getScreenSize().x / 2

        if (message.author == ChatClient.getInstance().myAlias)
            messageLayout.style(R.style.PrivatorSDKDesign_Chat_Layout_Message_Text_LoggedUser)
        else
            messageLayout.style(R.style.PrivatorSDKDesign_Chat_Layout_Message_Text_OtherUser)
    }
}
