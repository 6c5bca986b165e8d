/*
 * Names the two routes a receipt can take to print.
 */
package com.kk.pda.print

/** 小票打印途径：电脑或蓝牙 */
enum class ReceiptRoute {
  COMPUTER,
  BLUETOOTH,
}
