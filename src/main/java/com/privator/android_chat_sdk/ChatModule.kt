package com.privator.android_chat_sdk

import android.content.Context
import android.os.Build
import android.support.annotation.RequiresApi
import com.privator.android_chat_sdk.networking.Environment
import com.privator.android_chat_sdk.utils.ChatLogger

/**
 *
 * Chat Module singleton
 *
 **/
@RequiresApi(Build.VERSION_CODES.KITKAT)
internal open class ChatModule private constructor() {

    companion object {
        //region Singleton instance
        /**
         * The initialized instance of singleton class
         * Throws if the singleton has not been initialized
         */
        @Volatile
        var instance: ChatModule? = null
            get() = if (ChatModule.initialized) field else
                throw Throwable("Please init the ChatModule singleton!!")
        private var initialized: Boolean = false
        //endregion

        /**
         * Initializes the singleton instance
         *
         * @param builder Builder instance
         * @return ChatModule instance
         */
        @JvmStatic
        fun init(builder: Builder): ChatModule {
            // The flag is raised before `instance` is read, because the getter throws while the
            // flag is false. A first call would otherwise fail on its own null check.
            initialized = true
            return instance ?:
                    synchronized(ChatModule::class.java) {
                        // This is checked again under the lock so that concurrent first calls
                        // build only one module. A later init with another builder returns the
                        // existing instance and never calls `build()` on the new builder.
                        instance ?: (builder.build()).also { instance = it }
                    }
        }

        /**
         * Initializes the singleton instance
         *
         * @param context app context
         * @param appId app id
         * @param apiKey api key
         * @return ChatModule instance
         */
        @JvmStatic
        fun initWithDefaults(context: Context, appId: String, apiKey: String): ChatModule {
            // A blank appId throws before the flag is raised. Only appId is checked, not apiKey.
            if (appId.isBlank()) throw Throwable("Invalid appId!!")
            initialized = true
            return instance ?: synchronized(ChatModule::class.java) {
                instance ?: Builder(context, appId, apiKey).build().also { instance = it }
            }
        }

        /**
         * Set the singleton instance
         * @param chatModule The module instance
         */
        internal fun setSingletonInstance(chatModule: ChatModule) {
            // This replaces any existing instance unconditionally. The init methods never do that.
            initialized = true
            synchronized(ChatModule::class.java) {
                instance = chatModule
            }
        }

        /**
         * This clears fields on the current object but keeps it as `instance` and leaves the flag
         * set. A later init therefore returns this same object with these fields still null.
         */
        internal fun release() {
            instance?.app_id = null
            instance?.api_key = null
            instance?.environment = null
        }

    }

    //region Module variables
    internal var app_id: String? = null
    internal var api_key: String? = null
    internal var logger: ChatLogger? = null
    internal var environment: Environment? = null
    //endregion

    //region Builder class
    open class Builder(context: Context, private val appId: String, private val apiKey: String) {
        /**
         * Only the application context is kept, so a builder made from an Activity does not hold
         * that Activity.
         */
        private val context: Context = context.applicationContext
        private var environment: Environment? = null
        private var logger: ChatLogger? = null

        /**
         * Set the REST environment
         * If no environment is set, the default sandbox one will be used
         *
         * @param value The environment
         * @return this builder instance
         */
        fun setEnvironment(value: Environment): Builder {
            environment = value
            return this
        }

        /**
         * Set a custom logger
         *
         * @param chatLogger custom logger instance
         * @return this builder instance
         */
        fun setLogger(chatLogger: ChatLogger): Builder {
            logger = chatLogger
            return this
        }

        /**
         * Build the ChatModule object
         *
         * @return ChatModule instance
         */
        fun build(): ChatModule {
            val result = ChatModule()
            result.app_id = appId
            result.api_key = apiKey
            result.environment = environment ?: Environment.Configuration.sandbox()
            result.logger = logger
            return result
        }
    }
    //endregion
}
