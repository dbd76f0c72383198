/*
 * Holds properties parsed from the server's initSDK reply.
 */
package com.cymevia.general.utils

class PropertiesObj(val shouldEnableChromeDebug: Boolean)
