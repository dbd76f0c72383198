/*
 * Runs a demo screen that builds an SDKContext with a logging-only MemoryManager and an APIManager
 * fed from intent extras. It then starts initialisation and writes the outcome into a single
 * TextView.
 */
package com.cymevia.example

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.cymevia.general.MemoryManager
import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.SDKContext
import com.cymevia.sdk.SDKInitializationListener
import com.cymevia.sdk.server.APIManager

// Plays the app that uses the SDK: initialises it with the publisher id and token from its
// intent extras and shows the outcome.
class ExampleActivity : Activity() {
    /**
     * Both fields are public, so tests can read the context's state and the status text after
     * launch.
     */
    lateinit var sdkContext: SDKContext
    lateinit var statusView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        statusView = TextView(this)
        setContentView(statusView)
        val memoryManager = object : MemoryManager {
            override fun onActivityDestroyed(activity: Activity) {
                KPLogger.d("ExampleActivity", "onActivityDestroyed: " + activity)
            }

            override fun resetSession() {
                KPLogger.d("ExampleActivity", "resetSession")
            }
        }
        sdkContext = SDKContext(SDKContext.SDKType.kidoz, memoryManager)
        // The publisher_id extra must be present, because a missing one throws here. The token
        // extra may be absent and is passed on as null.
        val apiManager = APIManager(SDKContext.SDKType.kidoz, intent.getStringExtra("publisher_id")!!,
            intent.getStringExtra("token"))
        // The status text stays empty until one of these callbacks runs, so an empty view means no
        // outcome has arrived yet.
        sdkContext.initialize(this, apiManager, object : SDKInitializationListener {
            override fun onInitSuccess() {
                statusView.text = "SDK initialised"
            }

            override fun onInitError(error: String) {
                statusView.text = error
            }
        })
    }
}
