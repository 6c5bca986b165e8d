/*
 * Runs AgentPairClient against a PrintAgent listening on a local port with token "t0k". A matching
 * pair pings and prints, a wrong token is refused, a blank job is rejected, and a closed port
 * counts as offline. The size of PrintAgent.jobs before and after each call shows whether a job
 * arrived.
 */
package com.kk.pda.print

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.PrintAgent
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class AgentPairClientTest {

    private val client = AgentPairClient()
    private var port = 0

    @Before
    fun up() { port = PrintAgent.start(token = "t0k") }

    @After
    fun down() { PrintAgent.stop() }

    /**
     * The defaults match the running agent, so overriding only the token or only the port gives
     * the wrong-token or no-listener case.
     */
    private fun pair(token: String = "t0k", p: Int = port) = AgentPair("127.0.0.1", p, token)
    private fun job(html: String) = PrintRequest(html = html, title = "S-1", token = "t0k")

    @Test
    fun pingsAndPrintsWithThePairToken() = runBlocking<Unit> {
        assertTrue(client.ping(pair()).ok)
        val before = PrintAgent.jobs.size
        assertTrue(client.print(pair(), job("<p>S-1</p>")).ok)
        assertEquals(before + 1, PrintAgent.jobs.size)
        assertTrue(PrintAgent.jobs.last().contains("<p>S-1</p>"))
        assertTrue(PrintAgent.jobs.last().contains("\"scene\":\"receipt\""))
    }

    @Test
    fun wrongTokenIsUnauthorized() = runBlocking<Unit> {
        val before = PrintAgent.jobs.size
        assertEquals(AgentPingResult(false, AgentFailureReason.UNAUTHORIZED), client.ping(pair("old")))
        val res = client.print(pair("old"), job("<p>x</p>"))
        assertFalse(res.ok)
        assertEquals(AgentFailureReason.UNAUTHORIZED, res.reason)
        assertEquals(before, PrintAgent.jobs.size)
    }

    @Test
    fun refusedJobIsServerError() = runBlocking<Unit> {
        // The agent refuses a whitespace-only body, and the client must map that to SERVER_ERROR
        // with a message rather than OFFLINE.
        val res = client.print(pair(), job(" "))
        assertFalse(res.ok)
        assertEquals(AgentFailureReason.SERVER_ERROR, res.reason)
        assertTrue(res.message.isNotBlank())
    }

    @Test
    fun noAgentListeningIsOffline() = runBlocking<Unit> {
        // Port 0 gets a free port, and closing the socket at once leaves nothing listening there.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals(AgentPingResult(false, AgentFailureReason.OFFLINE), client.ping(pair(p = closed)))
        assertEquals(AgentFailureReason.OFFLINE, client.print(pair(p = closed), job("<p/>")).reason)
    }
}
