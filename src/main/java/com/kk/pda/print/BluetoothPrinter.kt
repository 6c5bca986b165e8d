package com.kk.pda.print

/** 蓝牙打印机（地址 + 显示名）。 */
data class BluetoothPrinter(val address: String, val name: String)
