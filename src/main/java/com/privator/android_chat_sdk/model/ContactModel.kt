/*
 * Holds one contact's alias, names, email and image as strings; it is serializable and prints as
 * labelled lines.
 */
package com.privator.android_chat_sdk.model

import java.io.Serializable

data class ContactModel(val mAlias: String, val mFirstName: String, val mLastName: String, val mEmail: String, val mImage: String) : Serializable {

    override fun toString(): String {
        // Each field gets its own labelled line, and the output ends with a newline.
        return "Alias: $mAlias\nFirst Name: $mFirstName\nLast Name: $mLastName\nEmail: $mEmail\nImage: $mImage\n"
    }
}
