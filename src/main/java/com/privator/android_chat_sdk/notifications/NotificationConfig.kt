/*
 * Holds three Int resource values for notifications; the nested Builder collects them through
 * chained setters, each returning the same Builder, and build passes them to the constructor.
 */
package com.privator.android_chat_sdk.notifications

class NotificationConfig(val smallIconResInt: Int, val bigIconResInt: Int, val colorResInt: Int) {

    class Builder {
        /**
         * Any setter left uncalled leaves its value at 0.
         */
        private var smallIconResInt: Int = 0
        private var bigIconResInt: Int = 0
        private var colorResInt: Int = 0

        fun setNotificationSmallIcon(resInt: Int): Builder {
            smallIconResInt = resInt
            return this
        }

        fun setNotificationBigIcon(resInt: Int): Builder {
            bigIconResInt = resInt
            return this
        }

        fun setNotificationColor(colorResInt: Int): Builder {
            this.colorResInt = colorResInt
            return this
        }

        fun build() = NotificationConfig(smallIconResInt, bigIconResInt, colorResInt)
    }
}
