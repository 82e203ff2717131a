package com.privator.android_chat_sdk.utils

/**
 * Class containing the version and the name of the SDK
 *
 * @property libName    library name
 * @property libVersion library version
 */
data class LibInfo(val libName: String, val libVersion: String) {

    /**
     * String containing name and version of the library divided by a `/`
     *
     * @return a formatted {@code String} that represents the library name and version
     */
    override fun toString(): String {
        // For example, LibInfo("a", "b") prints "a/b".
        return "$libName/$libVersion"
    }
}
