/*
 * Builds one dark Material 3 color scheme from the palette constants and applies it, with the
 * shared Typography, to whatever content AvtexTheme wraps.
 */
package com.example.avtex.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not set here, such as error, fall back to darkColorScheme's built-in defaults.
 */
private val AvtexDarkColorScheme = darkColorScheme(
    primary = NeonViolet,
    onPrimary = Color.White,
    primaryContainer = DeepIndigo,
    onPrimaryContainer = LavenderGlow,

    secondary = SolarAmber,
    onSecondary = Color.Black,
    secondaryContainer = DeepSolar,
    onSecondaryContainer = MorningGold,

    tertiary = CyanAccent,

    background = ObsidianBg,
    onBackground = TextPrimary,

    surface = ObsidianSurface,
    onSurface = TextPrimary,
    surfaceVariant = ObsidianSurfaceElevated,
    onSurfaceVariant = TextSecondary,

    outline = TextMuted,
    outlineVariant = GlassBorder,

    surfaceContainerHighest = ObsidianSurfaceHigh
)

@Composable
fun AvtexTheme(
    content: @Composable () -> Unit
) {
    // No light or dynamic scheme is chosen, so the content is always dark.
    MaterialTheme(
        colorScheme = AvtexDarkColorScheme,
        typography = Typography,
        content = content
    )
}
