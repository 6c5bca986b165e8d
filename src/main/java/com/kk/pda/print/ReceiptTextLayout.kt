package com.kk.pda.print

/** تخطيط إيصال البلوتوث النصي. */
enum class ReceiptTextLayout {
  /**
   * Default when no value or an unknown value is stored.
   */
  SPLIT,
  COMPACT,
}
