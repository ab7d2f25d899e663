/*
 * Immutable record of one client's contact details, note, color index and creation time.
 */
package com.nortatra.soulsync.data

data class ClientProfile(
    val id: Int,
    val name: String,
    val email: String,
    val phone: String,
    val note: String,
    val colorIndex: Int,
    val createdAt: Double,
)
