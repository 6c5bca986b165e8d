/*
 * Lists the two layouts offered for text receipts.
 */
package com.kk.pda.print

/** 蓝牙文字小票的排版。 */
enum class ReceiptTextLayout {
  SPLIT,
  COMPACT,
}
