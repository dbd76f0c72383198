/*
 * Forwards debug and error messages to android.util.Log.
 */
package com.cymevia.general.utils

import android.util.Log

object KPLogger {
    private const val TAG = "KPLogger"

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    /**
     * Logs under the fixed tag "KPLogger".
     */
    fun e(msg: String) {
        e(TAG, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
