package com.nortatra.soulsync.update

/** Dotted numeric release versions such as "1", "1.2" or "1.2.3". */
object ReleaseVersion {
    private val pattern = Regex("""\d{1,9}(\.\d{1,9})*""")

    fun isValid(version: String): Boolean = pattern.matches(version)

    /** Negative when a < b, 0 when equal, positive when a > b; missing parts count as 0. */
    fun compare(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }
}
