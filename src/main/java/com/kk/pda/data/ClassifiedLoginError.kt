/*
 * Pairs a login error kind with its message text; a plain, non-serializable class.
 */
package com.kk.pda.data

data class ClassifiedLoginError(val kind: LoginErrorKind, val message: String)
