/*
 * Runs Robolectric tests that drive SDKContext against a local HTTP server from ApiServerStub,
 * reached through the kidoz environment URL. A recording MemoryManager counts destroyed activities
 * and session resets. Because APIManager posts its results to the main looper, every asynchronous
 * outcome is collected through await, which idles that looper so the posted callbacks run.
 */
package com.cymevia.sdk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.cymevia.example.ExampleActivity
import com.cymevia.general.MemoryManager
import com.cymevia.general.database.ServerConfigStorage
import com.cymevia.sdk.SDKContext.SDKType
import com.cymevia.sdk.server.APIManager
import com.cymevia.stubs.ApiServerStub
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.CookieHandler
import java.net.CookieManager

@RunWith(RobolectricTestRunner::class)
class SDKContextTest {
    /**
     * Only publisher 1001 with token "secret" gets status code 1. Any other pair gets code 0,
     * still over HTTP 200.
     */
    private val stub = ApiServerStub(mapOf("1001" to "secret"))
    private val app = RuntimeEnvironment.getApplication()
    /**
     * destroyed and resets record MemoryManager calls for destroyedActivityReachesMemoryManager.
     */
    private val destroyed = ArrayList<Activity>()
    private var resets = 0
    private val memoryManager = object : MemoryManager {
        override fun onActivityDestroyed(activity: Activity) {
            destroyed.add(activity)
        }

        override fun resetSession() {
            resets++
        }
    }

    @Before
    fun pointSdkAtStub() {
        // envUrl belongs to the shared enum constant, so every APIManager built with kidoz in a
        // test reaches this server.
        SDKType.kidoz.envUrl = stub.url
    }

    @After
    fun stopStub() {
        stub.stop()
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, roughly five seconds in all. On timeout it returns
     * quietly, so the next assertion reports the failure.
     */
    private fun await(done: () -> Boolean) {
        for (i in 1..250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /**
     * Returns "success", the error text, or an empty string if nothing arrived in time.
     */
    private fun initialize(context: android.content.Context, publisherId: String, token: String): String {
        var outcome = ""
        SDKContext(SDKType.kidoz, memoryManager).initialize(context, APIManager(SDKType.kidoz, publisherId, token),
            listener { outcome = it })
        await { outcome.isNotEmpty() }
        return outcome
    }

    private fun listener(outcome: (String) -> Unit) = object : SDKInitializationListener {
        override fun onInitSuccess() = outcome("success")
        override fun onInitError(error: String) = outcome(error)
    }

    private fun launchExample(token: String): ExampleActivity {
        val intent = Intent(app, ExampleActivity::class.java).putExtra("publisher_id", "1001").putExtra("token", token)
        // setup() runs the activity through create, start and resume, so onCreate has already
        // started initialisation.
        return Robolectric.buildActivity(ExampleActivity::class.java, intent).setup().get()
    }

    @Test
    fun exampleInitialisesSdk() {
        val url = "https://ads.example/"
        val cookies = android.webkit.CookieManager.getInstance()
        cookies.setCookie(url, "session=1")
        cookies.setCookie(url, "persistent=1; Expires=Fri, 01 Jan 2100 00:00:00 GMT")
        // Clearing the default handler means the later check proves that initialisation installs a
        // java.net.CookieManager.
        CookieHandler.setDefault(null)
        val activity = launchExample("secret")
        await { activity.statusView.text.isNotEmpty() }
        println("Example screen: " + activity.statusView.text)

        assertEquals("SDK initialised", activity.statusView.text.toString())
        assertTrue(activity.sdkContext.isInitialized())
        ServerConfigStorage.getInstance().readableDatabase
            .rawQuery("SELECT should_enable_chrome_debug FROM app_properties", null).use { assertEquals(1, it.count) }
        assertTrue(CookieHandler.getDefault() is CookieManager)
        // The session cookie is expected gone and the persistent one kept.
        assertEquals("persistent=1", cookies.getCookie(url))
        var outcome = ""
        // There is no await before the assert, so a repeat initialize on an initialised context
        // must report success synchronously.
        activity.sdkContext.initialize(activity, APIManager(SDKType.kidoz, "1001", "secret"), listener { outcome = it })
        assertEquals("success", outcome)
    }

    @Test
    fun refusedInitCanBeRetried() {
        val activity = launchExample("wrong")
        await { activity.statusView.text.isNotEmpty() }
        // A wrong token gets HTTP 200 with status code 0, which is expected to show as this error
        // and leave the context uninitialised.
        assertEquals("Server response:200", activity.statusView.text.toString())
        assertFalse(activity.sdkContext.isInitialized())

        var outcome = ""
        // A retry on the same refused context with the right token must succeed.
        activity.sdkContext.initialize(activity, APIManager(SDKType.kidoz, "1001", "secret"), listener { outcome = it })
        await { outcome.isNotEmpty() }
        assertEquals("success", outcome)
        assertTrue(activity.sdkContext.isInitialized())
    }

    @Test
    fun badParametersThrowToCaller() {
        // Pairs a non-numeric publisher id with a valid token, then a valid id with a 49-character
        // token. Each pair is expected to throw out of initialize rather than reach the listener.
        for ((publisherId, token) in listOf("abc" to "secret", "1001" to "t".repeat(49))) {
            assertThrows(RuntimeException::class.java) { initialize(app, publisherId, token) }
        }
    }

    @Test
    fun demoPublisherIdShowsNotice() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        initialize(activity, "5", "secret")
        // Publisher id 5 is expected to raise this toast, which needs an activity context.
        assertEquals("Notice ! You are using Demo PUBLISHER ID ! com.cymevia.sdk", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun destroyedActivityReachesMemoryManager() {
        assertEquals("success", initialize(app, "1001", "secret"))
        // Destroying any activity after a successful init is expected to reach onActivityDestroyed
        // and resetSession once each.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().destroy().get()
        assertEquals(listOf(activity), destroyed)
        assertEquals(1, resets)
    }

    @Test
    fun sdkTypeFromStringAndLabels() {
        assertEquals(SDKType.prado, SDKType.fromString("prado"))
        // Matching is case-sensitive: "Prado" does not match prado and falls back to kidoz.
        assertEquals(SDKType.kidoz, SDKType.fromString("Prado"))
        assertEquals(listOf("Alpha", "Beta"), SDKType.getSdkLabels())
    }
}
