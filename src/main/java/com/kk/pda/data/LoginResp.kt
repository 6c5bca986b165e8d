/*
 * Serializable access-token response with optional type, new-user flag and hint.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

/**
 * Only access_token must be present when decoding; other fields have defaults.
 */
@Serializable
data class LoginResp(
    val access_token: String,
    val token_type: String = "bearer",
    val is_new_user: Boolean? = null,
    val hint: String? = null
)
