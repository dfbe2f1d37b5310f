/*
 * Names the app's colors, builds one light and one dark Material 3 color scheme and a shared
 * typography set from them, and applies them through TEAMChatTheme, which wraps its content in
 * MaterialTheme. The light scheme draws its roles from the named constants, while the dark scheme
 * mostly uses inline values and reuses only BrandSoft.
 */
package com.team.chat.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// ── 品牌色 ──
val BrandPrimary = Color(0xFF176D63)
val BrandPrimaryDark = Color(0xFF105249)
/**
 * Plays opposite roles in the two modes: container fill in the light scheme and text on primary
 * containers in the dark scheme, so a change shows in both.
 */
val BrandSoft = Color(0xFFE7F3EF)

// ── 中性色 · 浅色 ──
val AppBackground = Color(0xFFF3F5F4)
val CardSurface = Color(0xFFFFFFFF)
val TextPrimary = Color(0xFF1E2B28)
val TextSecondary = Color(0xFF596B65)
/**
 * Not mapped to any scheme role, so code that reads it directly gets the same value in dark mode.
 */
val TextTertiary = Color(0xFF65746E)
val DividerLine = Color(0xFFE1E8E4)

// ── 功能色 ──
val DangerRed = Color(0xFFF5222D)

/**
 * Roles not named here keep the lightColorScheme defaults.
 */
private val LightScheme = lightColorScheme(
    primary = BrandPrimary,
    onPrimary = Color.White,
    primaryContainer = BrandSoft,
    onPrimaryContainer = BrandPrimaryDark,
    secondary = BrandPrimary,
    onSecondary = Color.White,
    secondaryContainer = BrandSoft,
    onSecondaryContainer = BrandPrimaryDark,
    background = AppBackground,
    onBackground = TextPrimary,
    surface = CardSurface,
    onSurface = TextPrimary,
    surfaceVariant = Color(0xFFEFF1F5),
    onSurfaceVariant = TextSecondary,
    error = DangerRed,
    onError = Color.White,
    outline = DividerLine,
    outlineVariant = DividerLine,
)

/**
 * Unlike the light scheme, secondaryContainer and onSecondaryContainer are not set here, so they
 * come from the darkColorScheme defaults.
 */
private val DarkScheme = darkColorScheme(
    primary = Color(0xFF74D3B7),
    onPrimary = Color(0xFF103A2F),
    primaryContainer = Color(0xFF235F50),
    onPrimaryContainer = BrandSoft,
    secondary = Color(0xFF74D3B7),
    onSecondary = Color(0xFF00344C),
    background = Color(0xFF101216),
    onBackground = Color(0xFFE8EAED),
    surface = Color(0xFF181B20),
    onSurface = Color(0xFFE8EAED),
    surfaceVariant = Color(0xFF23262C),
    onSurfaceVariant = Color(0xFFB6BBC3),
    error = Color(0xFFFF6B63),
    onError = Color(0xFF3A0906),
    outline = Color(0xFF32363D),
    outlineVariant = Color(0xFF272A30),
)

/**
 * Only these six styles are overridden; every other slot keeps its Material 3 default.
 */
private val AppTypography = Typography(
    titleLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 20.sp),
    titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 16.sp),
    bodyLarge = TextStyle(fontSize = 15.sp, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 17.sp),
    labelSmall = TextStyle(fontSize = 11.sp),
)

// 默认跟随系统（深色/浅色自动切换）
@Composable
fun TEAMChatTheme(
    darkTheme: Boolean = androidx.compose.foundation.isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // darkTheme defaults to the system setting read at the call site, and an explicit argument
    // overrides it.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkScheme else LightScheme,
        typography = AppTypography,
        content = content,
    )
}
