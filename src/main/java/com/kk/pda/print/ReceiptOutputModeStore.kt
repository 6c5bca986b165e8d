/*
 * Persists the receipt output mode in the shared "kk_pda_print" preferences, writing the same
 * "text" or "graphic" value under both the current and the legacy key.
 */
package com.kk.pda.print

import android.content.Context

object ReceiptOutputModeStore {
  private const val PREFS = "kk_pda_print"
  private const val KEY = "receipt_output_mode"
  private const val LEGACY_BT_KEY = "bt_receipt_mode"

  fun load(ctx: Context): ReceiptOutputMode {
    val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    // The legacy key is read only when the current key is absent, and anything other than "text",
    // including no value, loads as GRAPHIC.
    val raw = sp.getString(KEY, null) ?: sp.getString(LEGACY_BT_KEY, null)
    return if (raw == "text") ReceiptOutputMode.TEXT else ReceiptOutputMode.GRAPHIC
  }

  fun save(
    ctx: Context,
    mode: ReceiptOutputMode,
  ) {
    val v = if (mode == ReceiptOutputMode.TEXT) "text" else "graphic"
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString(KEY, v)
      .putString(LEGACY_BT_KEY, v)
      .apply()
  }
}
