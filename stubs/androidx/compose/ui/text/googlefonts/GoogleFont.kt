// Stand-in for androidx.compose.ui.text.googlefonts (not served here): Font asks the device for a font of
// the family's name, and text keeps the default font without one.
package androidx.compose.ui.text.googlefonts

import androidx.compose.ui.text.font.DeviceFontFamilyName

class GoogleFont(val name: String) {
    class Provider(providerAuthority: String, providerPackage: String, certificates: Int)
}

fun Font(googleFont: GoogleFont, fontProvider: GoogleFont.Provider) =
    androidx.compose.ui.text.font.Font(DeviceFontFamilyName(googleFont.name))
