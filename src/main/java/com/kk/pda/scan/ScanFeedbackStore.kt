/*
 * Stores ScanFeedbackSettings in private SharedPreferences, with one "scan_feedback."-prefixed key
 * for each field. load and save must use the same key names.
 */
package com.kk.pda.scan

import android.content.Context

object ScanFeedbackStore {
    private const val PREFS = "kk_pda_prefs"
    private const val KEY = "scan_feedback"

    fun load(ctx: Context): ScanFeedbackSettings {
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or unknown sound name falls back to DEFAULT, and missing booleans default to
        // true.
        return ScanFeedbackSettings(
            sound = SoundLevel.entries.find { it.name == p.getString("$KEY.sound", null) } ?: SoundLevel.DEFAULT,
            flash = p.getBoolean("$KEY.flash", true),
            vibrate = p.getBoolean("$KEY.vibrate", true),
        )
    }

    fun save(ctx: Context, s: ScanFeedbackSettings) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("$KEY.sound", s.sound.name)
            .putBoolean("$KEY.flash", s.flash)
            .putBoolean("$KEY.vibrate", s.vibrate)
            .apply()
}
