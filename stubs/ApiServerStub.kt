// Stand-in for the SDK's API server, an ad service that is not rebuilt here: a plain HTTP server
// on localhost and a free port that answers /initSDK for the publishers and tokens it is given.
package com.cymevia.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class ApiServerStub(private val tokens: Map<String, String>) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:" + server.address.port

    init {
        server.createContext("/initSDK") { exchange ->
            val params = exchange.requestURI.rawQuery.split("&").associate {
                val (key, value) = it.split("=", limit = 2)
                key to URLDecoder.decode(value, "UTF-8")
            }
            val token = tokens[params["publisher_id"]]
            val body = if (token != null && token == params["token"]) {
                """{"status":{"code":1},"data":{"shouldEnableChromeDebug":false}}"""
            } else {
                """{"status":{"code":0}}"""
            }.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
