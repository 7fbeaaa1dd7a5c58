package id.ralmelin.admin.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Content that renders [SettingsRow] with the captured arguments.
 */
internal fun SettingsRowContent(
    title: String,
    subtitle: String,
    icon: ImageVector,
    tint: Color,
    background: Color,
    modifier: Modifier,
    onClick: () -> Unit
): @Composable () -> Unit = {
    SettingsRow(
        title,
        subtitle,
        icon,
        tint,
        background,
        modifier,
        onClick
    )
}
