/*
 * Keeps a single agent pairing in private SharedPreferences. save writes host, port and token
 * together, load rebuilds the pair only when all three are present, and clear removes just those
 * three keys.
 */
package com.kk.pda.print

import android.content.Context

/** 配对档案本地持久化（SharedPreferences）。 */
object AgentPairStore {
    private const val PREFS = "kk_pda_print"
    private const val KEY_HOST = "agent_host"
    private const val KEY_PORT = "agent_port"
    private const val KEY_TOKEN = "agent_token"

    fun load(ctx: Context): AgentPair? {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val host = p.getString(KEY_HOST, null) ?: return null
        // A missing port reads as 0, and any value of 0 or below counts as unpaired, so load
        // returns null.
        val port = p.getInt(KEY_PORT, 0).takeIf { it > 0 } ?: return null
        val token = p.getString(KEY_TOKEN, null) ?: return null
        return AgentPair(host, port, token)
    }

    fun save(ctx: Context, pair: AgentPair) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_HOST, pair.host)
            .putInt(KEY_PORT, pair.port)
            .putString(KEY_TOKEN, pair.token)
            .apply()
    }

    fun clear(ctx: Context) {
        // 同一 PREFS 里还存着蓝牙打印机，只删配对相关的键
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove(KEY_HOST).remove(KEY_PORT).remove(KEY_TOKEN).apply()
    }
}
