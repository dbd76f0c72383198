/*
 * Receives a parsed server reply, or the HTTP code when none was parsed.
 */
package com.cymevia.sdk.server

interface APIResultCallback<T> {
    fun onServerResult(result: ResultData<*>)
    fun onFailed(responseCode: Int)
}
