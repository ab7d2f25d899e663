/*
 * Library entry whose code, color and icon come from its id, with vessels counted as meridians.
 */
package com.nortatra.soulsync.data

data class MeridianLibrary(
    val id: Int,
    val name: String,
    val description: String,
    val isPremium: Boolean,
) {
    val info: MeridianInfo get() = MeridianInfo.forLibrary(id)
    val isMeridian: Boolean get() = info.kind != MeridianInfo.Kind.THEME
}
