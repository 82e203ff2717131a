/*
 * Bundles device details and formats them, with the build fingerprint, into one string.
 */
package com.privator.android_chat_sdk.utils

import android.os.Build

internal data class DeviceInfo(
    val platformOS: String,
    val sdkVersion: String,
    val deviceName: String,
    val deviceModel: String
) {

    /**
     * sdkVersion does not appear in this string; the fingerprint is read on each call.
     */
    override fun toString(): String = "android/$platformOS ($deviceName;$deviceModel) ${Build.FINGERPRINT}"
}
