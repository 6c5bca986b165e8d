/*
 * Stores the chosen thermal paper and converts paper widths and 96-DPI design sizes into pixels at
 * 203 DPI.
 */
package com.kk.pda.print

import android.content.Context
import kotlin.math.max

/** 排版宽度 px@203 DPI */
object ReceiptPaper {
  private const val PREFS = "kk_pda_print"
  private const val KEY = "receipt_paper"
  private const val DESIGN_DPI = 96f
  private const val THERMAL_DPI = 203f

  val options = listOf("thermal72", "thermal76", "thermal80")

  fun load(ctx: Context): String {
    val v = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
    return v?.takeIf { options.contains(it) } ?: "thermal72"
  }

  fun save(ctx: Context, paper: String) {
    // Names outside options are dropped silently, so load only ever sees a listed name or its
    // "thermal72" fallback.
    if (!options.contains(paper)) return
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, paper).apply()
  }

  fun layoutWidthPx(paper: String): Int {
    val mm = when (paper) {
      // 80 mm paper is laid out at 72 mm
      "thermal80" -> 72
      "thermal76" -> 76
      else -> 72
    }
    // For example, 72 mm gives 72 / 25.4 × 203 ≈ 575.4, which rounds to 575 px, and 76 mm gives
    // about 607 px.
    return Math.round((mm / 25.4f) * THERMAL_DPI)
  }

  fun cssPx(designAt96: Int): Int =
    if (designAt96 <= 0) 1 else max(1, Math.round((designAt96 * THERMAL_DPI) / DESIGN_DPI))
}
