package com.kk.pda.print

/**
 * 小票落纸方式。
 */
enum class ReceiptOutputMode {
    /** 位图 */
    GRAPHIC,

    /** 文本 */
    TEXT,
}
