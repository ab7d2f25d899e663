package com.nortatra.soulsync.update

/** One HTTP answer: status, body (null when none) and Retry-After in seconds when sent. */
data class HttpReply(
    val status: Int,
    val body: String?,
    val retryAfterSeconds: Long? = null,
)
