package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Content that renders [SettingsIconItem] with the captured arguments.
 */
fun SettingsIconItemContent(
    icon: ImageVector,
    iconTint: Color,
    iconBackground: Color,
    title: String,
    subtitle: String,
    accent: Color,
    enabled: Boolean,
    onClick: () -> Unit
): @Composable () -> Unit = {
    SettingsIconItem(
        icon,
        iconTint,
        iconBackground,
        title,
        subtitle,
        accent,
        enabled,
        onClick
    )
}
