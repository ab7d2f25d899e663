/*
 * Reads optional JSON string fields, treating missing, null, non-string or blank values as absent.
 */
package com.nortatra.soulsync.update

import org.json.JSONObject

/**
 * Trims before the emptiness check, so "  " gives null and " v2 " gives "v2".
 */
internal fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) (opt(key) as? String)?.trim()?.takeIf { it.isNotEmpty() } else null
