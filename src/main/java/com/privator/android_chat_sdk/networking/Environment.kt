/*
 * Offers ready-made sandbox and production environments through the companion. Both are
 * EnvironmentImpl values that share one path and differ only in host URL.
 */
package com.privator.android_chat_sdk.networking

interface Environment {

    companion object Configuration {

        /**
         * Creates a sandbox environment
         */
        fun sandbox(): Environment {
            return EnvironmentImpl("https://sandbox.chatterly.example", "/rest/widget/", "")
        }

        /**
         * Creates a production environment
         */
        fun production(): Environment {
            return EnvironmentImpl("https://production.chatterly.example", "/rest/widget/", "")
        }

    }
}
