/*
 * Holds the app's fixed palette, brushes, corner radii and Rubik text styles as singleton values
 * that screens and SoulSyncTheme read directly. Every colour is an opaque ARGB literal except
 * card, which is translucent white. The gradients are built once, when the object is first
 * accessed, from palette entries or literals, while title, body and mono turn a size into a
 * TextStyle.
 */
package com.nortatra.soulsync.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

import com.nortatra.soulsync.R

/**
 * Soul Sync design system: colours, gradients, corner sizes and text styles.
 */
object Soul {
    // ── Ink (legibility) ─────────────────────────────────────────────────
    val ink = Color(0xFF2F2A32)
    val inkSoft = Color(0xFF4F4A52)
    /**
     * Used for the share sheet's cancel label.
     */
    val muted = Color(0xFF8B7386)
    val faint = Color(0xFFB4A6B0)

    // ── Plum (primary accent) ────────────────────────────────────────────
    val plum = Color(0xFF916187)
    /**
     * Darker partner to plum; only plum feeds primaryGradient and the Material primary colour.
     */
    val plumDeep = Color(0xFF6E4767)

    // ── Rose (secondary accent) ──────────────────────────────────────────
    val rose = Color(0xFFC65F9D)
    val blush = Color(0xFFDD8A90)
    val mauve = Color(0xFF8B7376)

    // ── Tertiary — gold ──────────────────────────────────────────────────
    val gold = Color(0xFFD5B85A)
    /**
     * gold, not goldDeep or goldLight, becomes the Material tertiary colour; goldGradient uses its
     * own literals instead.
     */
    val goldDeep = Color(0xFFB08F3E)
    val goldLight = Color(0xFFF1E3B5)
    val cream = Color(0xFFECE1E4)
    val pearl = Color(0xFFFDFBFC)

    // ── Surfaces ─────────────────────────────────────────────────────────
    val card = Color.White.copy(alpha = 0.82f)
    /**
     * Opaque counterpart to card, which is white at 82% alpha; SoulSyncTheme uses it as the
     * surface colour, so Material surfaces are not see-through.
     */
    val cardStrong = Color(0xFFFFFAFC)
    /**
     * SoulSyncTheme uses this as the Material outline colour.
     */
    val cardBorder = Color(0xFFECDCE2)
    /**
     * Becomes the Material surfaceVariant colour.
     */
    val chip = Color(0xFFF6ECF0)

    // ── Semantic ─────────────────────────────────────────────────────────
    val calm = Color(0xFF7FA98A)
    val glow = Color(0xFFE3A15B)
    val softAlert = Color(0xFFC97C8E)

    // ── Gradients ────────────────────────────────────────────────────────
    /** Rose → plum. */
    val primaryGradient = Brush.linearGradient(listOf(rose, plum))

    /** Light gold → deep gold, top to bottom. */
    val goldGradient = Brush.verticalGradient(
        listOf(Color(0xFFF3E2AE), Color(0xFFDDBF6E), Color(0xFFC9A653)),
    )

    /** Soft pink hero background. */
    val heroGradient = Brush.linearGradient(
        listOf(Color(0xFFF7D9D3), Color(0xFFEFD3E6), Color(0xFFE2D4F0)),
    )

    // ── Shape ────────────────────────────────────────────────────────────
    val corner = 22.dp
    val smallCorner = 14.dp

    // ── Typography: Rubik ────────────────────────────────────────────────
    val rubik = FontFamily(
        Font(R.font.rubikregular, FontWeight.Normal),
        Font(R.font.rubiksemibold, FontWeight.SemiBold),
    )

    /**
     * SemiBold Rubik at the given size; SoulSyncTheme maps every title style and labelLarge to it,
     * e.g. title(22.sp) for titleLarge.
     */
    fun title(size: TextUnit) = TextStyle(
        fontFamily = rubik,
        fontWeight = FontWeight.SemiBold,
        fontSize = size,
    )

    /**
     * Normal-weight Rubik, used for every body style plus labelMedium and labelSmall.
     */
    fun body(size: TextUnit) = TextStyle(
        fontFamily = rubik,
        fontWeight = FontWeight.Normal,
        fontSize = size,
    )

    /** Monospace digits, e.g. positions in a list. */
    fun mono(size: TextUnit) = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontSize = size,
    )
}
