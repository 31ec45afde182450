// Stand-in for the identification API server (not available): answers ApiService's calls on localhost.
package com.gallaza.standin

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Serves the data in [dataFile]: a JSON object keyed by token, each entry holding
 * "partnerInfo", "redirectUrl" and "results". An unknown token gets 401.
 */
class ApiStandInServer(dataFile: File) {

    private val gson = Gson()
    private val data: JsonObject = gson.fromJson(dataFile.readText(), JsonObject::class.java)
    private val sessions = ConcurrentHashMap<String, Int>()
    private var server: HttpServer? = null

    /** How many times start-session was called for [token]. */
    fun sessionsStarted(token: String): Int = sessions[token] ?: 0

    /** Starts listening on 127.0.0.1 on a free port and returns the base URL, ending with "/". */
    fun start(): String {
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        httpServer.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        httpServer.start()
        server = httpServer
        return "http://127.0.0.1:${httpServer.address.port}/"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.reader().readText()
        val token = runCatching { gson.fromJson(body, JsonObject::class.java).get("authToken").asString }.getOrNull()
        val entry = token?.let { data.getAsJsonObject(it) }
        if (token == null || entry == null) return respond(exchange, 401, JsonObject().apply {
            addProperty("identifier", "UNAUTHORIZED")
            addProperty("message", "Unknown token")
        })
        when (exchange.requestURI.path) {
            "/api/v2/session/start" -> {
                sessions.merge(token, 1, Int::plus)
                respond(exchange, 200, JsonObject())
            }
            "/api/v2/partner-info" -> respond(exchange, 200, entry.get("partnerInfo"))
            "/api/v2/redirect-url" -> respond(exchange, 200, JsonObject().apply {
                add("url", entry.get("redirectUrl"))
            })
            "/api/v2/identification-results" -> respond(exchange, 200, entry.get("results"))
            else -> respond(exchange, 404, JsonObject())
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, json: JsonElement) {
        val bytes = gson.toJson(json).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
