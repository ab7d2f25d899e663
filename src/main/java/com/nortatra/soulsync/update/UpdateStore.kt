/*
 * Key-value storage of nullable longs and strings, each read and written by key.
 */
package com.nortatra.soulsync.update

interface UpdateStore {
    fun getLong(key: String): Long?
    fun getString(key: String): String?
    fun putLong(key: String, value: Long?)
    fun putString(key: String, value: String?)
}
