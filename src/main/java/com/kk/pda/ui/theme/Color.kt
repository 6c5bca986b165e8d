/*
 * Shared theme colors as Compose Color values built from 32-bit ARGB literals. Screens import them
 * by name, as the preview sheet does with kkAccent.
 */
package com.kk.pda.ui.theme

import androidx.compose.ui.graphics.Color

val kkAccent = Color(0xFFF97316)
val kkAccentDark = Color(0xFFC2410C)
val kkBg = Color(0xFFFFFFFF)
val kkBgPage = Color(0xFFF4F4F5)
val kkCardBg = Color(0xFFFFFFFF)
val kkCardBorder = Color(0xFFE4E4E7)
val kkErr = Color(0xFFDC2626)
val kkFg = Color(0xFF18181B)
val kkMuted = Color(0xFF71717A)
val kkOk = Color(0xFF16A34A)
val kkText = Color(0xFF27272A)
val kkWarn = Color(0xFFD97706)
