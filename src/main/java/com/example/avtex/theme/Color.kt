/*
 * Fixed colors for the dark theme, written as 0xAARRGGBB literals, where a leading FF means fully
 * opaque. Theme.kt maps most of them onto Material color roles, so changing a value here restyles
 * every component that uses that role.
 */
package com.example.avtex.theme

import androidx.compose.ui.graphics.Color

// ═══════════════════════════════════════════════════════════════
// "Aurora Obsidian" — Premium Dark Glassmorphism Palette
// ═══════════════════════════════════════════════════════════════

// Backgrounds — deep obsidian
val ObsidianBg = Color(0xFF090A0F)
/**
 * Surface, surfaceVariant and surfaceContainerHighest in the scheme, from lowest to highest layer.
 */
val ObsidianSurface = Color(0xFF11131E)
val ObsidianSurfaceElevated = Color(0xFF181B2A)
val ObsidianSurfaceHigh = Color(0xFF21253A)
/**
 * Used as outlineVariant; its low alpha lets the surface underneath show through.
 */
val GlassBorder = Color(0x1FFFFFFF) // 12% white

// Primary — vibrant neon violet/indigo
val NeonViolet = Color(0xFFA855F7)
val NeonPurple = Color(0xFF8B5CF6)
val ElectricIndigo = Color(0xFF6366F1)
/**
 * Used as primaryContainer, with LavenderGlow as the text on it.
 */
val DeepIndigo = Color(0xFF1E1B4B)
val LavenderGlow = Color(0xFFE9D5FF)

// Secondary — warm amber/sunset
val SolarAmber = Color(0xFFF59E0B)
val SunsetOrange = Color(0xFFF97316)
val MorningGold = Color(0xFFFCD34D)
/**
 * Used as secondaryContainer, with MorningGold as the text on it.
 */
val DeepSolar = Color(0xFF451A03)

// Accents
val EmeraldMint = Color(0xFF10B981)
val EmeraldGlow = Color(0xFF34D399)
val CoralRed = Color(0xFFEF4444)
val CyanAccent = Color(0xFF06B6D4)

// Text
val TextPrimary = Color(0xFFF8FAFC)
/**
 * These map to onSurfaceVariant and outline.
 */
val TextSecondary = Color(0xFF94A3B8)
val TextMuted = Color(0xFF64748B)
