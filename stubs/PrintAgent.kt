/*
 * Stand-in for the "KK搭档" print agent that runs on the shop's PC (not available here).
 * PrintAgent.start() answers, on 127.0.0.1, the two paths AgentPairClient calls (GET /ping, POST /print),
 * checks the pairing token (Authorization: Bearer <token>, 401 otherwise) and keeps the print jobs it
 * accepted, in order, in [PrintAgent.jobs].
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object PrintAgent {
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    @Volatile private var token = ""
    private val received = mutableListOf<String>()

    /** The JSON bodies of the accepted print jobs, in order. */
    val jobs: List<String> get() = synchronized(received) { received.toList() }

    /** Starts with no jobs, accepting [token]; returns the port. */
    @Synchronized
    fun start(port: Int = 0, token: String): Int {
        stop()
        this.token = token
        synchronized(received) { received.clear() }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { ex -> serve(ex) }
        pool = Executors.newCachedThreadPool().also { s.executor = it }
        s.start()
        server = s
        return s.address.port
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        pool?.shutdownNow()
        pool = null
    }

    private fun serve(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val route = "${ex.requestMethod} ${ex.requestURI.path}"
        val (status, reply) = when {
            ex.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401 to answer(false, "配对 token 无效")
            route == "GET /ping" -> 200 to answer(true)
            route == "POST /print" -> {
                val html = (runCatching { Json.parseToJsonElement(body) }.getOrNull() as? JsonObject)
                    ?.get("html")?.let { it as? JsonPrimitive }?.content
                when {
                    html == null -> 400 to answer(false, "打印请求不是 PrintRequest JSON")
                    html.isBlank() -> 500 to answer(false, "小票内容为空，未打印")
                    else -> {
                        synchronized(received) { received += body }
                        200 to answer(true)
                    }
                }
            }
            else -> 404 to answer(false, "没有这个接口：$route")
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun answer(ok: Boolean, message: String? = null) = buildJsonObject {
        put("ok", ok)
        if (message != null) put("message", message)
    }
}

/** Runs the stand-in alone: argument 1 is the port (default 9123), argument 2 the token (default demo-token). */
fun main(args: Array<String>) {
    val token = args.getOrNull(1) ?: "demo-token"
    val port = PrintAgent.start(args.firstOrNull()?.toIntOrNull() ?: 9123, token)
    println("Print agent stand-in on 127.0.0.1:$port  pairing code: KKP:127.0.0.1:$port|$token")
    Thread.currentThread().join()
}
