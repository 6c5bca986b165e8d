/*
 * Load and save share one fixed preferences name and key, so changing either constant makes
 * earlier saved values unseen and load returns true again.
 */
package com.kk.pda.scan

import android.content.Context

/** 「展示 SKU 图片」开关，持久化到 SharedPreferences；未保存过时默认开启。 */
object ShowSkuImageStore {
    private const val PREF = "kk_cashier_show_sku_image"
    private const val KEY = "on"

    fun load(ctx: Context): Boolean {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        if (!sp.contains(KEY)) return true
        return sp.getBoolean(KEY, true)
    }

    fun save(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY, on)
            .apply()
    }
}
