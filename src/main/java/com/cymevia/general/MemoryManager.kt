/*
 * Receives activity-destroyed and session-reset notifications from the SDK.
 */
package com.cymevia.general

import android.app.Activity

interface MemoryManager {
    fun onActivityDestroyed(activity: Activity)
    fun resetSession()
}
