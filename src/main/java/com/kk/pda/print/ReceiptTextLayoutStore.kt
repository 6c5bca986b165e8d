/*
 * Persists the text receipt layout in the shared print preferences as "compact" or "split".
 */
package com.kk.pda.print

import android.content.Context

object ReceiptTextLayoutStore {
  private const val PREFS = "kk_pda_print"
  private const val KEY = "receipt_text_layout"

  fun load(ctx: Context): ReceiptTextLayout {
    val v = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
    // Any stored value other than "compact", or none, loads as SPLIT.
    return if (v == "compact") ReceiptTextLayout.COMPACT else ReceiptTextLayout.SPLIT
  }

  fun save(
    ctx: Context,
    layout: ReceiptTextLayout,
  ) {
    val v = if (layout == ReceiptTextLayout.COMPACT) "compact" else "split"
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, v).apply()
  }
}
