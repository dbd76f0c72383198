/*
 * Clears WebView cookies by lifetime. SESSION removes only session cookies and leaves persistent
 * ones in place.
 */
package com.cymevia.general.utils

import android.content.Context
import android.webkit.CookieManager
import android.webkit.ValueCallback

enum class StorageLife { SESSION }

object SdkCookieManager {
    fun resetStorage(context: Context, callback: ValueCallback<Boolean>?, life: StorageLife) {
        when (life) {
            StorageLife.SESSION -> CookieManager.getInstance().removeSessionCookies(callback)
        }
    }
}
