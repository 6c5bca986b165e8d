package com.kk.pda.print

/** مسار طباعة الإيصال: حاسوب أو بلوتوث */
enum class ReceiptRoute {
  /**
   * Default when no value or an unknown value is stored.
   */
  COMPUTER,
  BLUETOOTH,
}
