/*
 * A callback that ignores its text argument and returns at once.
 */
package com.kk.pda.ui

/** 空实现的字符串回调。 */
private object LoginScreenNoOpStringHandler : Function1<String, Unit> {
    override fun invoke(text: String) {}
}
