package com.cymevia.general.utils

import android.webkit.WebView

object ConstantDef {
    // Called on the main thread, as Android wants for this toggle.
    fun setDGM(enabled: Boolean) {
        WebView.setWebContentsDebuggingEnabled(enabled)
    }
}
