/*
 * Calls the server's initSDK endpoint on a new background thread and turns the reply into a
 * ResultData. It hands the result or the failure back on the main thread through
 * APIResultCallback.
 */
package com.cymevia.sdk.server

import android.os.Handler
import android.os.Looper
import com.cymevia.general.utils.KPLogger
import com.cymevia.general.utils.PropertiesObj
import com.cymevia.sdk.SDKContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Talks to the SDK's API server. Its reply is JSON:
 * {"status":{"code":1},"data":{"shouldEnableChromeDebug":false}}; status code 1 is success.
 */
class APIManager(val sdkType: SDKContext.SDKType, val publisherId: String, val token: String?) {
    val TAG = APIManager::class.java.simpleName

    // Asks the server off the main thread; the callback runs on the main thread.
    fun initSDK(callback: APIResultCallback<PropertiesObj>) {
        Thread {
            // Stays -1 if the URL or connection fails before any response code is read.
            var responseCode = -1
            var result: ResultData<PropertiesObj>? = null
            try {
                val url = URL(sdkType.envUrl + "/initSDK?publisher_id=" + URLEncoder.encode(publisherId, "UTF-8") +
                        "&token=" + URLEncoder.encode(token ?: "", "UTF-8"))
                val connection = url.openConnection() as HttpURLConnection
                responseCode = connection.responseCode
                // Any other status code leaves result null, so the caller gets onFailed with that
                // code.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val reply = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                    // A status code of 0 still yields a result, only with isSuccessful false.
                    val status = ResponseStatus(reply.getJSONObject("status").getInt("code") == 1)
                    // A missing data object gives null data. A data object without the boolean
                    // throws, which leads to onFailed(200).
                    val data = reply.optJSONObject("data")?.let { PropertiesObj(it.getBoolean("shouldEnableChromeDebug")) }
                    result = ResultData(responseCode, status, data)
                }
            } catch (ex: Exception) {
                KPLogger.e(TAG, "initSDK request failed: " + ex.message)
            }
            Handler(Looper.getMainLooper()).post {
                // Exactly one callback fires per request.
                if (result != null) callback.onServerResult(result) else callback.onFailed(responseCode)
            }
        }.start()
    }
}
