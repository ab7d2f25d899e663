/*
 * Unit-tests UpdateEngine's policy with a fake transport, an in-memory store and a clock the test
 * moves by hand. Each check posts through FakeTransport, which takes replies from a queue in
 * order, counts calls and can be held open to overlap checks; its removeFirst throws on an empty
 * queue, so any unexpected request fails the test. The engine keeps its policy and timings in
 * MapStore, so a new engine built on the same store sees the earlier result.
 */
package com.nortatra.soulsync.update

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateEngineTest {
    private class FakeTransport : UpdateTransport {
        val replies = ArrayDeque<HttpReply>()
        var calls = 0
        /**
         * When set, every post waits on it, which keeps a request in flight until the test
         * completes it.
         */
        var hold: CompletableDeferred<Unit>? = null
        override suspend fun post(body: String): HttpReply {
            calls++
            hold?.await()
            return replies.removeFirst()
        }
    }

    private class MapStore : UpdateStore {
        val map = HashMap<String, Any?>()
        /**
         * Values are cast back to the type they were put with, and a missing key gives null.
         */
        override fun getLong(key: String) = map[key] as Long?
        override fun getString(key: String) = map[key] as String?
        override fun putLong(key: String, value: Long?) { map[key] = value }
        override fun putString(key: String, value: String?) { map[key] = value }
    }

    private val transport = FakeTransport()
    private val store = MapStore()
    /**
     * The test's clock in milliseconds; each engine reads it through its clock lambda.
     */
    private var now = 1_000_000_000L

    /**
     * Builds an engine for the installed version over the shared store and transport, so several
     * engines in one test see the same cache and call count.
     */
    private fun engine(installed: String = "1.0") =
        UpdateEngine(installed, "test-key-0123456789", store, transport, clock = { now })

    /**
     * Builds a 200 reply with latest 1.1 and minimum 1.0, whose flags follow the action; allowed
     * defaults to true only for "continue" and "show_update".
     */
    private fun reply(action: String, allowed: Boolean = action == "continue" || action == "show_update", message: String? = null) =
        HttpReply(200, JSONObject()
            .put("ok", true)
            .put("app", JSONObject().put("key", "soulsync").put("status", "active").put("message", message ?: JSONObject.NULL))
            .put("access", JSONObject().put("allowed", allowed).put("next_action", action).put("reason", ""))
            .put("version", JSONObject().put("current", "1.0").put("latest", "1.1").put("minimum", "1.0")
                .put("update_available", action == "show_update").put("update_required", action == "force_update"))
            .toString())

    /**
     * Queues the optional reply, then runs one check to completion; a null outcome means the
     * engine skipped the request.
     */
    private fun UpdateEngine.run(trigger: CheckTrigger, next: HttpReply? = null): CheckOutcome? {
        next?.let { transport.replies.add(it) }
        return runBlocking { check(trigger) }
    }

    @Test
    fun transientAndRateLimitedFailuresBackOffAutomaticChecks() {
        val e = engine()
        e.run(CheckTrigger.foreground, HttpReply(503, null))
        // One millisecond before the transient backoff ends, a foreground check is skipped and
        // makes no request.
        now += UpdateEngine.TRANSIENT_BACKOFF_MS - 1
        assertNull(e.run(CheckTrigger.foreground))
        assertEquals(1, transport.calls)
        now += 1
        assertTrue(e.isDue())
        // A 429 with Retry-After 120 s is reported as rateLimited.
        val limited = e.run(CheckTrigger.foreground, HttpReply(429, null, retryAfterSeconds = 120))
        assertEquals(CheckFailure.rateLimited, (limited as CheckOutcome.Failed).reason)
        now += 119_999
        // 119_999 ms after the 429 the check is still not due; one more millisecond makes it due,
        // so the Retry-After sets the wait.
        assertFalse(e.isDue())
        now += 1
        assertTrue(e.isDue())
    }

    @Test
    fun configurationFailureStopsAutomaticChecksButNotManualOnes() {
        val e = engine()
        // A 401 counts as a configuration failure.
        e.run(CheckTrigger.launch, HttpReply(401, null))
        now += 48 * UpdateEngine.HOUR_MS
        assertNull(e.run(CheckTrigger.launch))
        assertNull(e.run(CheckTrigger.foreground))
        // Even after 48 hours neither launch nor foreground check sends a request.
        assertEquals(1, transport.calls)
        assertEquals(ManualResult.upToDate, e.manualResult(e.run(CheckTrigger.manual, reply("continue"))))
        // A manual check still sends, and its "continue" reply reads as up to date.
        assertEquals(2, transport.calls)
    }

    @Test
    fun concurrentChecksShareOneRequest() {
        val e = engine()
        transport.hold = CompletableDeferred()
        transport.replies.add(reply("show_update"))
        runBlocking {
            val checks = listOf(CheckTrigger.launch, CheckTrigger.foreground, CheckTrigger.manual).map { async { e.check(it) } }
            // Lets all three async checks start and join before the held request is released.
            yield()
            transport.hold!!.complete(Unit)
            val outcomes = checks.map { it.await() }
            // Every trigger gets the same outcome object from the single request.
            outcomes.forEach { assertSame(outcomes[0], it) }
        }
        assertEquals(1, transport.calls)
    }

    @Test
    fun gatePrecedenceIsBlockedThenRequiredThenSessionDenialThenOptional() {
        val e = engine()
        e.run(CheckTrigger.manual, reply("show_update"))
        assertEquals(UpdateGate.Optional("1.1", null), e.gate(sessionActive = false))
        // An optional offer is withheld while a session is active.
        assertNull(e.gate(sessionActive = true))
        // A reply that denies access but breaks the contract fails, and still denies this session.
        e.run(CheckTrigger.manual, reply("continue", allowed = false))
        // The denied access shows as Blocked with no message.
        assertEquals(UpdateGate.Blocked(null), e.gate(sessionActive = false))
        e.run(CheckTrigger.manual, reply("force_update"))
        e.run(CheckTrigger.manual, reply("continue", allowed = false))
        // Required from the cached force_update reply outranks the later denial, even in a
        // session.
        assertEquals(UpdateGate.Required("1.1", null), e.gate(sessionActive = true))
        e.run(CheckTrigger.manual, reply("blocked", message = "Closed"))
        // A blocked reply outranks everything and carries the server's message.
        assertEquals(UpdateGate.Blocked("Closed"), e.gate(sessionActive = true))
    }

    @Test
    fun dismissedNoticeStaysHiddenForOneInterval() {
        val e = engine()
        e.run(CheckTrigger.manual, reply("continue", message = "Maintenance tonight"))
        assertEquals(UpdateGate.Notice("Maintenance tonight"), e.gate(false))
        e.dismissNotice()
        // A dismissed notice stays hidden for 12 hours; one millisecond short of that the gate is
        // still empty.
        now += 12 * UpdateEngine.HOUR_MS - 1
        assertNull(e.gate(false))
        now += 1
        assertEquals(UpdateGate.Notice("Maintenance tonight"), e.gate(false))
    }

    @Test
    fun cachedPolicyIsReevaluatedForAnotherInstalledVersion() {
        engine("1.0").run(CheckTrigger.manual, reply("show_update"))
        val older = engine("0.9")
        // The cached reply, with minimum 1.0, makes an update required for installed 0.9.
        assertEquals(UpdateGate.Required("1.1", null), older.gate(false))
        // The cached reply is not fresh for another installed version, so a check is due.
        assertTrue(older.isDue())
        assertNull(engine("1.1").gate(false))
        // Both later engines judged the cached reply without sending a request.
        assertEquals(1, transport.calls)
    }
}
