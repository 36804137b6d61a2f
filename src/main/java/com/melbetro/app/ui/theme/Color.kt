/*
 * Defines the fixed ARGB colors that the light color scheme in Theme.kt maps onto Material roles.
 */
package com.melbetro.app.ui.theme

import androidx.compose.ui.graphics.Color

val AppBackground = Color(0xFFF3F3F1)
val CardSurface = Color(0xFFFFFFFF)
val PrimaryBlack = Color(0xFF111111)
val BodyText = Color(0xFF222222)
val MutedText = Color(0xFF6B7280)
val DividerSoft = Color(0xFFEAEAEA)
