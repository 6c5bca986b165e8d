/*
 * Keeps the last chosen mode as its name in private preferences; idle is never written and reads
 * back as null, so callers fall back to offline_sale.
 */
package com.kk.pda.data

import android.content.Context

/**
 * 记住上次选中的业务模式，用 SharedPreferences 按名字存取。
 */
object LastModeStore {
    private const val PREFS = "kk_pda_prefs"
    private const val KEY = "last_mode"

    /** 没存过 / 存成 idle（不会被记录，见 save）→ null */
    fun load(ctx: Context): InventoryMode? {
        val name = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return null
        val m = InventoryMode.from(name)
        // Unrecognized stored names also parse to idle and so read as null.
        return if (m == InventoryMode.idle) null else m
    }

    /** idle 不写。 */
    fun save(ctx: Context, mode: InventoryMode) {
        if (mode == InventoryMode.idle) return
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, mode.name).apply()
    }

    /** 没存过 → 默认 offline_sale。 */
    fun loadOrDefault(ctx: Context): InventoryMode = load(ctx) ?: InventoryMode.offline_sale
}
