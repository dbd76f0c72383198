/*
 * Runs the SDK's one-time startup and tracks its progress in a three-value state. initialize
 * stores the API manager, registers the listener, moves the state from notInitialized to
 * initializing, checks the publisher id and token, resets session storage and hooks activity
 * destruction into the memory manager. It then asks the server for app properties. Only when the
 * response succeeds, the properties are stored and the style assets parse does the state become
 * initialized and every listener hear of success. Any failure returns the state to notInitialized
 * and sends an error to each listener, so a later initialize call can retry.
 */
package com.cymevia.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import com.cymevia.general.MemoryManager
import com.cymevia.general.assets_handling.AssetUtil
import com.cymevia.general.database.ServerConfigStorage
import com.cymevia.general.utils.ConstantDef
import com.cymevia.general.utils.KPLogger
import com.cymevia.general.utils.PropertiesObj
import com.cymevia.general.utils.SdkCookieManager
import com.cymevia.general.utils.StorageLife
import com.cymevia.general.utils.Utils
import com.cymevia.sdk.server.APIManager
import com.cymevia.sdk.server.APIResultCallback
import com.cymevia.sdk.server.ResultData
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

/**
 * sdkType chooses one environment's endpoints, and memoryManager is told about every destroyed
 * activity once initialization has registered the callbacks.
 */
class SDKContext(val sdkType: SDKType, private val memoryManager: MemoryManager) {
    lateinit var apiManager: APIManager
    val TAG = SDKContext::class.java.simpleName
    private var mContext: Context? = null
    internal var state: SDKState = SDKState.notInitialized
    /**
     * Listeners build up across calls and nothing in this class removes them, so each later
     * success or error reaches every earlier caller too.
     */
    internal val listeners = HashSet<SDKInitializationListener>()
    /**
     * Stays true after a failed attempt, so a retry of initialize does not add a second set of
     * lifecycle callbacks.
     */
    private var lifecycleCallbacksRegistered = false

    /**
     * Replaces the process-wide default CookieHandler with one that accepts every cookie; it runs
     * only after the style assets parse.
     */
    internal fun initCookieManager() {
        val cookieManager = CookieManager()
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
        CookieHandler.setDefault(cookieManager)
    }

    private fun notifyUserUsingDemoPublisherID(context: Context, publisher_id: String) {
        KPLogger.d(TAG, "notifyUserUsingDemoPublisherID")
        // Publisher IDs reserved for demo integrations
        if (publisher_id == "5" || publisher_id == "14428" || publisher_id == "7" || publisher_id == "8") {
            if (context is Activity) {
                context.runOnUiThread {
                    Toast.makeText(
                        context,
                        "Notice ! You are using Demo PUBLISHER ID ! " + context.packageName,
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                KPLogger.e("Notice ! You are using Demo PUBLISHER ID ! , Package Name :" + context.packageName)
            }
        }
    }

    /**
     * Registration needs an Application, which is why initialize casts the application context.
     */
    private fun registerActivityLifecycleCallbacks(application: Application) {
        if (lifecycleCallbacksRegistered) return
        lifecycleCallbacksRegistered = true
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                memoryManager.onActivityDestroyed(activity)
            }
        })
    }

    /**
     * The token is rejected only when it is null or longer than 48 characters: a 49-character
     * token throws, while an empty one passes. The publisher id must parse as a Long, so "14428"
     * and "-3" pass but "12a" and "" throw.
     */
    private fun validateParameters(context: Context?, publisher_id: String?, token: String?) {
        KPLogger.d(TAG, "validateParameters")
        if (context == null) throw RuntimeException("Context can't be null!")
        if (token == null || token.length > 48) throw RuntimeException("Invalid Security Token! Please recheck you security token..")
        if (publisher_id == null) throw RuntimeException("Invalid publisher id! Please check you publisher id..")

        try {
            publisher_id.toLong()
        } catch (nfe: NumberFormatException) {
            throw RuntimeException("Invalid publisher id! Please check you publisher id..")
        }

    }

    private fun validateSDK(context: Context) {
        KPLogger.d(TAG, "validateSDK")
        try {
            // The result arrives through the callback, so the state stays initializing until one
            // of its branches runs.
            apiManager.initSDK(object : APIResultCallback<PropertiesObj> {
                override fun onFailed(responseCode: Int) {
                    state = SDKState.notInitialized
                    for (listener in listeners) {
                        listener.onInitError("Server response:" + responseCode)
                    }
                }

                override fun onServerResult(result: ResultData<*>) {
                    val data = result.data
                    // Both conditions must hold. A successful status whose data is not a
                    // PropertiesObj is sent to onFailed with the result's response code.
                    if (result.responseStatus?.isSuccessful == true && data is PropertiesObj) {
                        ConstantDef.setDGM(data.shouldEnableChromeDebug)
                        ServerConfigStorage.getInstance().insertAppProperties(data)
                        // Parsing finishes asynchronously, and its outcome alone decides between
                        // the success and error branches.
                        AssetUtil.parseStyleAsync(context) { parsed ->
                            if (parsed) {
                                state = SDKState.initialized
                                initCookieManager()
                                for (listener in listeners) {
                                    listener.onInitSuccess()
                                }
                            } else {
                                state = SDKState.notInitialized
                                for (listener in listeners) {
                                    listener.onInitError("SDK init failed: Style Parser Error.")
                                }
                            }
                        }
                    } else {
                        onFailed(result.responseCode)
                    }
                }
            })
        } catch (ex: Exception) {
            KPLogger.e(TAG, "Error when trying to validateSDK: " + ex.message)
            for (listener in listeners) {
                listener.onInitError("SDK init failed: Validation exception.")
            }
        }

    }

    @Synchronized
    fun initialize(context: Context, apiManager: APIManager, listener: SDKInitializationListener) {
        this.apiManager =  apiManager
        listeners.add(listener)
        when (state) {
            SDKState.notInitialized -> {
                state = SDKState.initializing
            }
            SDKState.initializing -> {
                return
            }
            SDKState.initialized -> {
                listener.onInitSuccess()
                return
            }
        }

        // The application context is kept, not the caller's context, which may be an Activity.
        mContext = context.applicationContext
        val publisherId = apiManager.publisherId
        try {
            validateParameters(context, publisherId, apiManager.token)
        } catch (ex: RuntimeException) {
            state = SDKState.notInitialized
            throw ex
        }
        // A Toast needs the UI thread, so an Activity context gets one posted through
        // runOnUiThread, and any other context is only logged.
        notifyUserUsingDemoPublisherID(context, publisherId)

        try {
            Utils.preInitiate(context)
            SdkCookieManager.resetStorage(context, null, StorageLife.SESSION)
            memoryManager.resetSession()
            registerActivityLifecycleCallbacks(mContext as Application)
            validateSDK(context)
        } catch (ex: Exception) {
            KPLogger.e(TAG, "Error when trying to init SDK: " + ex.message)
        }
    }

    @Synchronized
    fun isInitialized(): Boolean {
        return SDKState.initialized == state
    }

    /**
     * Each constant carries a display label and three base URLs for one backend environment.
     */
    enum class SDKType(var label: String, var envUrl: String, var waterfallUrl: String, var analyticsUrl: String) {
        kidoz("Alpha", "https://sdk-api.alpha.example", "https://v.alpha.example/api/waterfall",
            "https://a.alpha.example/api/vast/"),
        prado("Beta", "https://sdk-api.beta.example", "https://v.beta.example/api/waterfall",
            "https://a.beta.example/api/vast/");

        companion object {

            /**
             * valueOf is case-sensitive, so "prado" maps to prado, while "Prado" or any unknown
             * key falls back to kidoz.
             */
            fun fromString(key: String): SDKType {
                return try {
                    SDKType.valueOf(key)
                } catch (e: Exception) {
                    kidoz
                }
            }

            /**
             * Labels follow declaration order, which gives ["Alpha", "Beta"].
             */
            fun getSdkLabels(): ArrayList<String> {
                val labels = ArrayList<String>()
                for (t in SDKType.entries) {
                    labels.add(t.label)
                }
                return labels
            }
        }
    }

    /**
     * initializing marks a request in flight. While it is set, initialize only registers the new
     * listener and returns.
     */
    internal enum class SDKState {
        initialized,
        initializing,
        notInitialized
    }
}
