/*
 * Persists the receipt route in the shared print preferences as "bluetooth" or "computer".
 */
package com.kk.pda.print

import android.content.Context

object ReceiptRouteStore {
  private const val PREFS = "kk_pda_print"
  private const val KEY = "receipt_route"

  fun load(ctx: Context): ReceiptRoute {
    val v = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
    // Any value other than "bluetooth", including a missing one, loads as COMPUTER.
    return if (v == "bluetooth") ReceiptRoute.BLUETOOTH else ReceiptRoute.COMPUTER
  }

  fun save(
    ctx: Context,
    route: ReceiptRoute,
  ) {
    val v = if (route == ReceiptRoute.BLUETOOTH) "bluetooth" else "computer"
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, v).apply()
  }
}
