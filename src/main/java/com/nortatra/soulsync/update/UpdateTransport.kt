/*
 * Suspending interface that sends a string body as one POST and returns an HttpReply.
 */
package com.nortatra.soulsync.update

/** One POST. */
interface UpdateTransport {
    suspend fun post(body: String): HttpReply
}
