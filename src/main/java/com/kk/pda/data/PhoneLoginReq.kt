/*
 * Serializable payload holding a phone and code, plus optional password, invite code, registration
 * flag and captcha fields.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

/**
 * Property names serve as serialized keys, so renaming a property changes the encoded field name.
 */
@Serializable
data class PhoneLoginReq(
    val phone: String,
    val code: String,
    val password: String? = null,
    val invite_code: String? = null,
    val auto_register: Boolean = false,
    val challenge_id: String? = null,
    val captcha: String? = null,
)
