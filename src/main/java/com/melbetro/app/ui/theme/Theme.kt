/*
 * Wraps app content in MaterialTheme with the app's typography and shapes, and picks one of two
 * color schemes. The light scheme is built from the palette constants, while the dark scheme uses
 * inline colors. Only the darkTheme flag chooses the scheme, and it defaults to false, so the
 * light scheme is used unless a caller passes true.
 */
package com.melbetro.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not named here keep the lightColorScheme defaults.
 */
private val lightAppColorScheme = lightColorScheme(
    primary = PrimaryBlack,
    onPrimary = Color.White,
    background = AppBackground,
    onBackground = BodyText,
    surface = CardSurface,
    onSurface = BodyText,
    surfaceVariant = DividerSoft,
    onSurfaceVariant = MutedText,
    error = Color(0xFFB42318),
)

/**
 * These colors are literals, not palette constants, so editing Color.kt leaves dark mode
 * unchanged.
 */
private val darkAppColorScheme = darkColorScheme(
    primary = Color.White,
    onPrimary = Color(0xFF111111),
    background = Color(0xFF121315),
    onBackground = Color(0xFFF1F3F5),
    surface = Color(0xFF1A1C1F),
    onSurface = Color(0xFFF1F3F5),
    surfaceVariant = Color(0xFF2A2E33),
    onSurfaceVariant = Color(0xFFADB4BE),
    error = Color(0xFFFFA4A4),
)

@Composable
fun OrderControlTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Composables inside content that read MaterialTheme receive these colors, text styles and
    // shapes.
    MaterialTheme(
        colorScheme = if (darkTheme) darkAppColorScheme else lightAppColorScheme,
        typography = AppTypography,
        shapes = AppShapes,
        content = content,
    )
}
