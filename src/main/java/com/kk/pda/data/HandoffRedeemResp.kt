/*
 * Serializable response holding a required access token plus optional username and user type.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class HandoffRedeemResp(
    val access_token: String,
    val username: String? = null,
    // 业务身份（用户类型）
    val user_type: String? = null,
)
