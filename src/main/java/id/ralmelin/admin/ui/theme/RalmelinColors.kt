/*
 * Holds the app's fixed palette as opaque ARGB constants on a singleton, grouped into backgrounds,
 * brand blue, orange accent, slate text shades and semantic status colors. Nothing is computed or
 * changed at run time. Other code reads the values directly, and Theme.kt takes several of them,
 * such as Slate900, Slate500, Border and Red600, for its color scheme and text styles.
 */
package id.ralmelin.admin.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * RALMELIN Design System — Sky Blue + Orange Accent
 */
object RalmelinColors {
    // Backgrounds
    val BgPage       = Color(0xFFF8FAFC)
    val BgLogin      = Color(0xFFFAFAFA)
    val Surface      = Color(0xFFFFFFFF)
    /**
     * SurfaceMuted has the same value as Slate100, but the two are separate vals, so editing one
     * leaves the other unchanged.
     */
    val SurfaceMuted = Color(0xFFF1F5F9)
    val Border       = Color(0xFFE2E8F0)
    /**
     * BorderStrong matches Slate300 and Border matches Slate200; Border is also the theme's
     * outline color.
     */
    val BorderStrong = Color(0xFFCBD5E1)

    // Brand blue
    val Sky500  = Color(0xFF0EA5E9)
    val Sky600  = Color(0xFF0284C7)
    val Sky700  = Color(0xFF0369A1)
    val Sky300  = Color(0xFF7DD3FC)
    val Sky400  = Color(0xFF38BDF8)
    val Sky50   = Color(0xFFF0F9FF)
    val Sky100  = Color(0xFFE0F2FE)

    // Accent orange
    val Orange500  = Color(0xFFF97316)
    val Orange600  = Color(0xFFEA580C)
    val Orange50   = Color(0xFFFFF7ED)
    val Orange200  = Color(0xFFFED7AA)
    val Orange700  = Color(0xFFC2410C)
    // Cashier (Kasir) accent, the same orange as the theme's secondary.
    val KasirColor = Color(0xFFFF6A00)

    // Text
    val Slate900 = Color(0xFF0F172A)
    val Slate800 = Color(0xFF1E293B)
    val Slate700 = Color(0xFF334155)
    val Slate600 = Color(0xFF475569)
    val Slate500 = Color(0xFF64748B)
    val Slate400 = Color(0xFF94A3B8)
    val Slate300 = Color(0xFFCBD5E1)
    val Slate200 = Color(0xFFE2E8F0)
    val Slate100 = Color(0xFFF1F5F9)

    // Semantic
    val Green600 = Color(0xFF16A34A); val Green700 = Color(0xFF15803D)
    val Green100 = Color(0xFFDCFCE7); val Green50  = Color(0xFFF0FDF4)
    val Amber400 = Color(0xFFFBBF24); val Amber700 = Color(0xFFB45309)
    val Amber50  = Color(0xFFFFFBEB)
    val Red600   = Color(0xFFDC2626); val Red50    = Color(0xFFFEF2F2)
    val Red200   = Color(0xFFFECACA)
    val Violet   = Color(0xFF8B5CF6); val Emerald = Color(0xFF10B981)
}
