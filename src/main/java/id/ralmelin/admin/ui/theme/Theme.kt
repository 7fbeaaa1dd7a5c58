/*
 * Builds one light Material3 theme from a color scheme, a typography set and a shape set kept in
 * private top-level values, and exposes it only through RalmelinTheme, which hands all three to
 * MaterialTheme. No dark scheme exists, so the same light colors apply whatever the system
 * setting. The scheme's primary and secondary colors are literal values, with secondary equal to
 * RalmelinColors.KasirColor, while error, outline, onSurfaceVariant and the text colors come from
 * RalmelinColors. Any typography style or shape size not listed here, such as bodyLarge or
 * extraSmall, keeps the Material3 default.
 */
package id.ralmelin.admin.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Material3 Color Scheme ───────────────────────────────────────────────────
private val LightColorScheme = lightColorScheme(
    primary          = Color(0xFF111111),
    onPrimary        = Color.White,
    primaryContainer = Color(0xFFFFEDE0),
    onPrimaryContainer = Color(0xFFFF6A00),

    secondary          = Color(0xFFFF6A00),
    onSecondary        = Color.White,
    secondaryContainer = Color(0xFFFFEDE0),
    onSecondaryContainer = Color(0xFF111111),

    background = Color(0xFFF6F5F2),
    onBackground = Color(0xFF111111),
    surface = Color.White,
    onSurface = Color(0xFF111111),
    surfaceVariant = Color(0xFFF6F5F2),
    onSurfaceVariant = RalmelinColors.Slate500,
    outline = RalmelinColors.Border,

    error = RalmelinColors.Red600,
    onError = Color.White,
)

// ── Typography ───────────────────────────────────────────────────────────────
private val RalmelinTypography = Typography(
    headlineSmall = TextStyle(
        fontWeight = FontWeight.ExtraBold, fontSize = 22.sp,
        color = RalmelinColors.Slate900, letterSpacing = (-0.3).sp
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.ExtraBold, fontSize = 18.sp,
        color = RalmelinColors.Slate900
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.Bold, fontSize = 15.sp,
        color = RalmelinColors.Slate900
    ),
    bodyMedium = TextStyle(
        fontWeight = FontWeight.Normal, fontSize = 14.sp,
        color = RalmelinColors.Slate800
    ),
    bodySmall = TextStyle(
        fontWeight = FontWeight.Normal, fontSize = 12.sp,
        color = RalmelinColors.Slate500
    ),
    labelMedium = TextStyle(
        fontWeight = FontWeight.SemiBold, fontSize = 12.sp,
        color = RalmelinColors.Slate600
    ),
    labelSmall = TextStyle(
        fontWeight = FontWeight.Medium, fontSize = 11.sp,
        color = RalmelinColors.Slate500
    ),
)

// ── Shapes ───────────────────────────────────────────────────────────────────
private val RalmelinShapes = Shapes(
    small      = RoundedCornerShape(10.dp),
    medium     = RoundedCornerShape(12.dp),
    large      = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(20.dp),
)

/**
 * Wrap screen content in this so that MaterialTheme.colorScheme, typography and shapes read inside
 * it resolve to the values above; composables outside it see the Material3 defaults instead.
 */
@Composable
fun RalmelinTheme(content: @Composable () -> Unit) {
    // The text styles carry their own colors, so text drawn with them shows those colors rather
    // than the scheme's onSurface or the current content color, unless a call passes its own
    // color.
    MaterialTheme(
        colorScheme = LightColorScheme,
        typography  = RalmelinTypography,
        shapes      = RalmelinShapes,
        content     = content,
    )
}
