/*
 * Defines a dark Material 3 palette and a wrapper that applies it to composable content.
 */
package com.valmevan.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Public, unlike scheme, so other code can reference these colours directly.
 */
val Gold = Color(0xFFD4AF37)
val Violet = Color(0xFF8B6CFF)
val Ink = Color(0xFF07070D)
val Ok = Color(0xFF4CD964)
val Bad = Color(0xFFFF6B6B)

/**
 * Roles not set here keep their darkColorScheme defaults.
 */
private val scheme = darkColorScheme(
    primary = Gold, onPrimary = Color.Black,
    secondary = Violet, background = Ink,
    onBackground = Color(0xFFECE8F5), surface = Color(0xFF12121C),
    onSurface = Color(0xFFECE8F5), error = Bad,
)

@Composable
fun ValmevanTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = scheme, content = content)
}
