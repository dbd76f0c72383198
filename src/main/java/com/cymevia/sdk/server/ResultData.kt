/*
 * Wraps a server reply: its HTTP code, status and optional payload.
 */
package com.cymevia.sdk.server

class ResponseStatus(val isSuccessful: Boolean)

class ResultData<T>(val responseCode: Int, val responseStatus: ResponseStatus?, val data: T?)
