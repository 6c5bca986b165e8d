package com.kk.pda.ui

/**
 * 改数输入过滤：只保留数字，最多 4 位。
 * 相邻两次输入间隔不超过 80ms 的算同一轮，一轮内新增的位数累计超过 4 即整串拒绝，
 * 回退到该轮开始时的值。去掉前导 0，全是 0 时显示 "0"。
 */
class QtyTypeGuard {
    private var lastMs = 0L
    private var snapshot = "" // 本轮开始时的旧值，拒绝时回退到这里
    private var burst = 0 // 本轮累计新增的位数

    /**
     * [previous] 是当前已显示的旧值，[raw] 是本次输入后的完整候选值，[nowMs] 是输入时间。
     * 只累计相对 [previous] 新增的位数。
     */
    fun onRaw(
        previous: String,
        raw: String,
        nowMs: Long,
    ): QtyTypeResult {
        val digits = raw.filter { it.isDigit() }
        // 距上次输入超过 80ms 算新一轮：清零并以旧值为快照。
        // 首次调用（lastMs==0）也算新一轮。
        val gapMs = if (lastMs == 0L) Long.MAX_VALUE else nowMs - lastMs
        // A gap of exactly 80 ms still counts as the same round.
        if (gapMs > 80) {
            burst = 0
            snapshot = previous
        }
        // Only growth counts, and deletions add 0. For example, "12" to "1234" adds 2.
        burst += (digits.length - previous.count(Char::isDigit)).coerceAtLeast(0)
        lastMs = nowMs

        return when {
            digits.length > 4 || burst > 4 -> QtyTypeResult.Reject(snapshot)
            digits.isEmpty() -> QtyTypeResult.Accept("")
            else -> {
                // For example, "0070" shows "70" and "000" shows "0".
                val shown = digits.trimStart('0').ifEmpty { "0" }
                QtyTypeResult.Accept(shown)
            }
        }
    }
}
