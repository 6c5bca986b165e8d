/*
 * Pairs a timestamp string and a message with a success flag.
 */
package com.kk.pda.ui

data class LogLine(val ts: String, val ok: Boolean, val text: String)
