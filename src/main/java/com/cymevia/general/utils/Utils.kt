/*
 * Prepares shared storage before SDK initialisation.
 */
package com.cymevia.general.utils

import android.content.Context
import com.cymevia.general.database.ServerConfigStorage

object Utils {
    fun preInitiate(context: Context) {
        // Passes the application context, so the helper does not hold an activity.
        ServerConfigStorage.init(context.applicationContext)
    }
}
