/*
 * Maps a library id to a short code, an ARGB color, an icon and a Kind that separates meridians,
 * vessels and themes. forLibrary is the single lookup. Each call builds a new instance, and any id
 * outside 1 to 24 falls back to a bullet code with the theme color and a circle icon. color turns
 * the stored Long into a Compose Color on every read.
 */
package com.nortatra.soulsync.data

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.nortatra.soulsync.ui.components.SoulIcons

/** Meridian / theme color + icon mapping. */
data class MeridianInfo(
    val code: String,
    val colorHex: Long,
    val icon: ImageVector,
    val kind: Kind,
) {
    /**
     * Compose reads the Long as 0xAARRGGBB, and every constant below sets alpha to FF, so colors
     * are opaque.
     */
    val color: Color get() = Color(colorHex)

    /**
     * MeridianLibrary treats both MERIDIAN and VESSEL as meridians, and only THEME as
     * non-meridian.
     */
    enum class Kind { MERIDIAN, VESSEL, THEME }

    companion object {
        /**
         * One color per group, shared by its members: FIRE covers CI, HT, SI and TW, and VITAL
         * covers AL, FA, JO, LY, NE and OR.
         */
        private const val WOOD = 0xFF8DB596
        private const val FIRE = 0xFFE07A8B
        private const val EARTH = 0xFFD5B85A
        private const val METAL = 0xFFA9A3C9
        private const val WATER = 0xFF7FA7C9
        private const val VESSEL = 0xFFC9A653
        private const val THEME = 0xFF916187
        private const val VITAL = 0xFFB07AA8

        /**
         * Codes are unique across ids, but icons are not: hands serves both 18 and 23.
         */
        fun forLibrary(id: Int): MeridianInfo = when (id) {
            1 -> MeridianInfo("AL", VITAL, SoulIcons.leaf, Kind.MERIDIAN)
            2 -> MeridianInfo("BL", WATER, SoulIcons.drop, Kind.MERIDIAN)
            3 -> MeridianInfo("CI", FIRE, SoulIcons.cycle, Kind.MERIDIAN)
            4 -> MeridianInfo("CV", VESSEL, SoulIcons.moon, Kind.VESSEL)
            5 -> MeridianInfo("FA", VITAL, SoulIcons.shield, Kind.MERIDIAN)
            6 -> MeridianInfo("GB", WOOD, SoulIcons.signpost, Kind.MERIDIAN)
            7 -> MeridianInfo("GV", VESSEL, SoulIcons.sun, Kind.VESSEL)
            8 -> MeridianInfo("HT", FIRE, SoulIcons.heart, Kind.MERIDIAN)
            9 -> MeridianInfo("JO", VITAL, SoulIcons.flexibility, Kind.MERIDIAN)
            10 -> MeridianInfo("KI", WATER, SoulIcons.waves, Kind.MERIDIAN)
            11 -> MeridianInfo("LI", METAL, SoulIcons.wind, Kind.MERIDIAN)
            12 -> MeridianInfo("LV", WOOD, SoulIcons.tree, Kind.MERIDIAN)
            13 -> MeridianInfo("LU", METAL, SoulIcons.lungs, Kind.MERIDIAN)
            14 -> MeridianInfo("LY", VITAL, SoulIcons.bubbles, Kind.MERIDIAN)
            15 -> MeridianInfo("NE", VITAL, SoulIcons.bolt, Kind.MERIDIAN)
            16 -> MeridianInfo("OR", VITAL, SoulIcons.hub, Kind.MERIDIAN)
            17 -> MeridianInfo("SI", FIRE, SoulIcons.book, Kind.MERIDIAN)
            18 -> MeridianInfo("SP", EARTH, SoulIcons.hands, Kind.MERIDIAN)
            19 -> MeridianInfo("ST", EARTH, SoulIcons.food, Kind.MERIDIAN)
            20 -> MeridianInfo("TW", FIRE, SoulIcons.flame, Kind.MERIDIAN)
            // Ids 21 to 24 all share the THEME color, so only code and icon tell them apart.
            21 -> MeridianInfo("KA", THEME, SoulIcons.sparkles, Kind.THEME)
            22 -> MeridianInfo("RE", THEME, SoulIcons.people, Kind.THEME)
            23 -> MeridianInfo("BO", THEME, SoulIcons.hands, Kind.THEME)
            24 -> MeridianInfo("LF", THEME, SoulIcons.scope, Kind.THEME)
            else -> MeridianInfo("•", THEME, SoulIcons.circle, Kind.THEME)
        }
    }
}
