/*
 * Categories for classifying login failures: captcha, SMS code, or unknown.
 */
package com.kk.pda.data

enum class LoginErrorKind { CAPTCHA, SMS_CODE, UNKNOWN }
