package com.cymevia.general.assets_handling

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

object AssetUtil {
    // Reads and parses the style sheet off the main thread; answers on the main thread.
    fun parseStyleAsync(context: Context, callback: (Boolean) -> Unit) {
        Thread {
            val parsed = try {
                JSONObject(context.assets.open("sdk_style.json").bufferedReader().use { it.readText() })
                true
            } catch (e: Exception) {
                false
            }
            Handler(Looper.getMainLooper()).post { callback(parsed) }
        }.start()
    }
}
