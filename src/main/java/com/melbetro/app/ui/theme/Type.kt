/*
 * Builds the app's Typography by loading the Manrope family at runtime through the Google Play
 * services downloadable-fonts provider and applying it to eight text styles. Each style sets its
 * size, line height and weight explicitly. Typography roles not given here keep Material defaults,
 * which do not use Manrope.
 */
package com.melbetro.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.googlefonts.Font
import androidx.compose.ui.text.googlefonts.GoogleFont
import androidx.compose.ui.unit.sp

import com.melbetro.app.R

/**
 * The certificate array resource lets the system verify the provider's signature. Font requests
 * fail if the authority, package or certificates do not match the installed provider.
 */
private val fontProvider = GoogleFont.Provider(
    providerAuthority = "com.google.android.gms.fonts",
    providerPackage = "com.google.android.gms",
    certificates = R.array.com_google_android_gms_fonts_certs,
)

private val manrope = GoogleFont("Manrope")

/**
 * Only one Font is declared, at its default weight, so the Bold, ExtraBold and SemiBold styles
 * below are matched against this single entry.
 */
private val manropeFamily = FontFamily(
    Font(
        googleFont = manrope,
        fontProvider = fontProvider,
    ),
)

/**
 * For example, displayMedium draws 42sp text on a 48sp line with letter spacing tightened by half
 * an sp. bodyLarge and labelLarge share 16sp but differ in weight and in line height, 22sp versus
 * 20sp.
 */
val AppTypography = Typography(
    displayMedium = TextStyle(
        fontSize = 42.sp,
        lineHeight = 48.sp,
        fontWeight = FontWeight.ExtraBold,
        fontFamily = manropeFamily,
        letterSpacing = (-0.5).sp,
    ),
    headlineMedium = TextStyle(
        fontSize = 28.sp,
        lineHeight = 34.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = manropeFamily,
    ),
    titleLarge = TextStyle(
        fontSize = 20.sp,
        lineHeight = 24.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = manropeFamily,
    ),
    titleMedium = TextStyle(
        fontSize = 18.sp,
        lineHeight = 22.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = manropeFamily,
    ),
    bodyLarge = TextStyle(
        fontSize = 16.sp,
        lineHeight = 22.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = manropeFamily,
    ),
    bodyMedium = TextStyle(
        fontSize = 14.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = manropeFamily,
    ),
    bodySmall = TextStyle(
        fontSize = 13.sp,
        lineHeight = 18.sp,
        fontWeight = FontWeight.Normal,
        fontFamily = manropeFamily,
    ),
    labelLarge = TextStyle(
        fontSize = 16.sp,
        lineHeight = 20.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = manropeFamily,
    ),
)
