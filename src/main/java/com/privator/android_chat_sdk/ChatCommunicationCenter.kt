package com.privator.android_chat_sdk

import android.content.Context
import android.os.Build
import android.os.Looper
import android.support.annotation.RequiresApi
import com.badoo.mobile.util.WeakHandler
import com.privator.android_chat_sdk.networking.Environment
import com.privator.android_chat_sdk.networking.EnvironmentImpl
import com.privator.android_chat_sdk.utils.ChatLogger
import com.privator.android_chat_sdk.utils.DeviceInfo
import com.privator.android_chat_sdk.utils.LibInfo
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import org.json.JSONObject
import java.lang.reflect.Modifier

/**
 * Main class giving access to the internal resources used by the chat SDK. It is composed by:
 *
 * - gson: {@link Gson}
 * - app_id: The app id
 * - logger: {@link ChatLogger}
 * - environment: {@link Environment}
 *
 * See {@link Builder} to see how to customize ChatCommunicationCenter
 */
@RequiresApi(Build.VERSION_CODES.KITKAT)
class ChatCommunicationCenter private constructor() {

    internal var app_id: String? = null

    internal var logger: ChatLogger? = null

    internal var environment: Environment? = null

    internal lateinit var libInfo: LibInfo

    /**
     * Null Build fields are replaced with "Unknown" so the user agent always has four values.
     */
    internal val userAgent: DeviceInfo =
        DeviceInfo(Build.VERSION.RELEASE ?: "Unknown", Build.VERSION.SDK_INT.toString(), Build.MANUFACTURER ?: "Unknown", Build.DEVICE ?: "Unknown")

    /**
     * Created on first access, bound to the main looper.
     */
    internal val mainThread: WeakHandler by lazy { WeakHandler(Looper.getMainLooper()) }
    lateinit var gson: Gson

    /**
     * Gets the defaults for chat platform info
     */
    internal val platformInfo: JSONObject
        get() {
            // Values come from getInstance(), not from this object, so reading platformInfo before
            // init throws.
            val platform = JSONObject()
            platform.put("type", "android")
            platform.put("clientName", getInstance()!!.libInfo.libName)
            platform.put("clientVersion", getInstance()!!.libInfo.libVersion)
            platform.put("userAgent", getInstance()!!.userAgent.toString())

            val platformInfo = JSONObject()
            platformInfo.put("apiVersion", "0.0.0")
            platformInfo.put("platform", platform)

            return platformInfo
        }


    /**
     * Class used to configure ChatCommunicationCenter Singleton {@link ChatCommunicationCenter}
     *
     * @param context: Application Context
     * @param appId: the appId of the application
     * @see ChatCommunicationCenter
     */
    class Builder(context: Context, private val appId: String) {

        private var environment: Environment? = null
        private var logger: ChatLogger? = null
        private var gsonBuilder: GsonBuilder = GsonBuilder().setLenient()
        /**
         * Runs when the Builder is constructed, so the stack trace is the caller's at that point.
         */
        private var libInfo = getLibInfo()
        private var context: Context = context.applicationContext

        /**
         * Set environment to choose
         *
         * @param value: environment to choose see {@link Environment}
         */
        fun setEnvironment(value: Environment): Builder {
            this.environment = value
            return this
        }

        /**
         * @param value: Set gsonBuilder which will create Gson used in ChatCommunicationCenter. see {@link Gson}
         */
        fun setGsonBuilder(value: GsonBuilder): Builder {
            this.gsonBuilder = value
            return this
        }

        /**
         * @param chatLogger: Logger will be used by ChatCommunicationCenter singleton.
         * @see ChatLogger
         */
        fun setLogger(chatLogger: ChatLogger): Builder {
            this.logger = chatLogger
            return this
        }

        /**
         * @return ChatCommunicationCenter instance
         */
        fun build(): ChatCommunicationCenter {

            val chatCommunicationCenter = ChatCommunicationCenter()

            // Lenient mode is forced even on a custom builder; final fields are excluded, so
            // Kotlin val properties are skipped by Gson.
            val gson = gsonBuilder
                    .setLenient()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create()

            chatCommunicationCenter.gson = gson
            chatCommunicationCenter.app_id = appId
            // A custom Environment that is not an EnvironmentImpl fails here with a
            // ClassCastException.
            chatCommunicationCenter.environment = (environment ?: Environment.sandbox()) as EnvironmentImpl
            chatCommunicationCenter.logger = logger
            chatCommunicationCenter.libInfo = libInfo

            return chatCommunicationCenter
        }

        /**
         * Reads application id and version name from the BuildConfig of the calling package,
         * falling back to the defaults when it cannot be found.
         */
        private fun getLibInfo(): LibInfo {
            val unknown = "com.privator.android_chat_sdk"
            val version = "0.0.8"

            return try {

                // Reversed so the outermost frame comes first; only com.privator frames are kept.
                val stackTrace = Thread.currentThread().stackTrace.reversed().let { reversedTrace ->
                    reversedTrace.filter { it.className.startsWith("com.privator") }.toList()
                }

                // The first lifecycle method frame is taken as the app entry point.
                val entryPoint = stackTrace.firstOrNull { element -> element.methodName.startsWith("onStart") || element.methodName.startsWith("onCreate") || element.methodName.startsWith("onResume") }

                val packageName = entryPoint?.className?.let { className -> Class.forName(className).getPackage()?.name }

                // Frames from the entry point's package are dropped, so the next com.privator frame
                // points to the package holding BuildConfig.
                val libStackTrace = if (packageName != null) {
                    stackTrace.dropWhile { it.className.contains(packageName) }
                } else stackTrace

                val buildConfig = libStackTrace.first { it.className.contains("com.privator") }.className
                val buildConfigPackage = Class.forName(buildConfig).getPackage()!!.name

                val clazz = Class.forName("$buildConfigPackage.BuildConfig")

                // A missing VERSION_NAME falls back to the default version only; any other failure
                // falls back to both defaults.
                LibInfo(clazz.getField("APPLICATION_ID").get(null).toString(), try {
                    clazz.getField("VERSION_NAME").get(null).toString()
                } catch (e: Throwable) {
                    e.printStackTrace()
                    version
                })


            } catch (e: Throwable) {
                e.printStackTrace()
                LibInfo(unknown, version)
            }
        }
    }

    companion object {

        @Volatile
        @JvmField
        internal var instance: ChatCommunicationCenter? = null

        private var initialized = false

        /**
         * Returns the instance
         * @return ChatCommunicationCenter instance
         * @throws Throwable if is not initialized
         */
        fun getInstance(): ChatCommunicationCenter? {
            // Throws until an init method has run; after that it may still return null if no
            // instance was set.
            return if (initialized) instance else throw Throwable("Please init the ChatCommunicationCenter singleton!!")
        }

        /**
         * Set the instance
         * @param instance: ChatCommunicationCenter instance
         */
        fun setInstance(instance: ChatCommunicationCenter?) {
            Companion.instance = instance
        }

        /**
         * Method used to init the singleton with the parameters of the given builder
         *
         * @param builder: the builder that contains info on ChatCommunicationCenter
         * @see ChatCommunicationCenter;
         */
        @JvmStatic
        fun init(builder: Builder): ChatCommunicationCenter {
            // Must be set before getInstance() is called, or that call throws.
            initialized = true
            // Double-checked locking: once an instance exists, later builders are ignored and the
            // existing instance is returned.
            if (getInstance() == null)
                synchronized(ChatCommunicationCenter::class.java) {
                    if (getInstance() == null)
                        setInstance(builder.build())
                }

            return getInstance()!!


        }

        /**
         * Method used to init the singleton with default parameters
         *
         * @param context: the application context
         * @param appId: the app id
         * @param apiKey: the api key
         */
        @JvmStatic
        fun initWithDefaults(context: Context, appId: String, apiKey: String): ChatCommunicationCenter {

            // A null or blank appId is rejected before the initialized flag changes.
            if (appId.isNullOrBlank()) {
                throw Throwable("Invalid appId!!")
            }

            initialized = true

            if (getInstance() == null)
                synchronized(ChatCommunicationCenter::class.java) {
                    if (getInstance() == null)
                        setInstance(Builder(context, appId).build())
                }
            return getInstance()!!
        }

        /**
         * Replaces any existing instance unconditionally.
         */
        internal fun setSingletonInstance(chatCommunicationCenter: ChatCommunicationCenter) {
            initialized = true
            synchronized(ChatCommunicationCenter::class.java) {
                Companion.setInstance(chatCommunicationCenter)
            }
        }

        /**
         * Clears app_id and environment but keeps the instance and the initialized flag, so
         * getInstance() still returns it.
         */
        internal fun release() {
            getInstance()?.app_id = null
            getInstance()?.environment = null
        }
    }
}
