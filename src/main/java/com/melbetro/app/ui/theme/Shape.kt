/*
 * Supplies rounded corner radii, growing from small to large, that OrderControlTheme hands to
 * MaterialTheme as its shapes.
 */
package com.melbetro.app.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val AppShapes = Shapes(
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(20.dp),
    large = RoundedCornerShape(24.dp),
)
