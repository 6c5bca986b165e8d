/*
 * Tests ApiClient.exec and AppUpdateChecker against a local HttpServer. Each test sets status and
 * reply before its call. One handler answers every path with those values and records the
 * Authorization header, the X-Device-Id header and the path. start points the kk.api.base system
 * property at the server and stop clears it. The recorded paths show requests reach this server
 * even though exec is given another base URL.
 */
package com.kk.pda.data

import androidx.lifecycle.AndroidViewModel
import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApiClient 与更新检查，对一个本机 HttpServer：它回 [status]/[reply]，记下收到的请求头。 */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private lateinit var server: HttpServer
    private var status = 200
    private var reply = "{}"
    private var authHeader: String? = null
    private var deviceHeader: String? = null
    private var path: String? = null
    /**
     * The token and device id are fixed, so header checks compare against tok-1 and dev-1.
     */
    private val api = ApiClient(getAuth = { "tok-1" }, getDeviceId = { "dev-1" })

    @Before fun start() {
        // Port 0 lets the system choose a free port, which is read back from server.address for
        // the base URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            authHeader = ex.requestHeaders.getFirst("Authorization")
            deviceHeader = ex.requestHeaders.getFirst("X-Device-Id")
            path = ex.requestURI.path
            val b = reply.toByteArray()
            // The length is the byte count of the UTF-8 reply, not its character count, which
            // differs for the Chinese messages.
            ex.sendResponseHeaders(status, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        server.start()
        System.setProperty("kk.api.base", "http://127.0.0.1:${server.address.port}/api")
    }

    @After fun stop() {
        System.clearProperty("kk.api.base")
        server.stop(0)
    }

    /**
     * Returns the ApiException thrown by a GET. If exec returns normally, fail throws instead, and
     * the extra throw only gives the try branch the right type.
     */
    private fun failure(): ApiException = try {
        runBlocking { api.exec("GET", "/x", null, true, "https://pda.example/api") }
        fail("expected ApiException"); throw AssertionError()
    } catch (e: ApiException) { e }

    @Test fun nonSuccessCarriesStatusAndServerMessage() {
        status = 422; reply = """{"detail":"库存不足"}"""
        // The three replies show where the message comes from: a detail field, a message field, or
        // the raw body when the body is not JSON.
        failure().let { assertEquals(422, it.status); assertEquals("库存不足", it.message) }
        status = 400; reply = """{"message":"参数错误"}"""
        assertEquals("参数错误", failure().message)
        status = 502; reply = "Bad Gateway"
        failure().let { assertEquals(502, it.status); assertEquals("Bad Gateway", it.message) }
    }

    @Test fun bearerTokenOnlyWhenAuth() = runBlocking {
        reply = """{"ok":true}"""
        assertEquals(reply, api.exec("POST", "/auth/me", "{}", true, "https://pda.example/api"))
        assertEquals("Bearer tok-1", authHeader)
        assertEquals("dev-1", deviceHeader)
        assertEquals("/api/auth/me", path)
        // The handler overwrites authHeader on every request, so null here means this
        // unauthenticated call sent no Authorization. X-Device-Id is still sent.
        api.exec("POST", "/auth/login", "{}", false, "https://pda.example/api")
        assertNull(authHeader)
        assertEquals("dev-1", deviceHeader)
    }

    @Test fun updateMetaComparedWithBuildVersionCode() = runBlocking {
        val vm = AndroidViewModel(RuntimeEnvironment.getApplication())
        // version_code one above BuildConfig.VERSION_CODE must report an update; the reply on the
        // later line repeats the build's own code and must report none.
        reply = """{"version_code":${com.kk.pda.BuildConfig.VERSION_CODE + 1},"version_name":"9.9.9","release_notes":"修复"}"""
        val newer = AppUpdateChecker.fetchLatestMeta(vm, "")
        assertEquals("/api/public/tools/pda-app/latest", path)
        assertTrue(newer.hasUpdate)
        assertEquals("9.9.9", newer.versionName)
        reply = """{"version_code":${com.kk.pda.BuildConfig.VERSION_CODE},"version_name":"${com.kk.pda.BuildConfig.VERSION_NAME}"}"""
        assertFalse(AppUpdateChecker.fetchLatestMeta(vm, "").hasUpdate)
    }
}
