/*
 * Plain data holder whose fields are all nullable and default to null.
 */
package com.kk.pda.data

data class JwtPayload(
    val sub: String? = null,
    val username: String? = null,
    val userType: String? = null,
    val merchantId: Long? = null,
    val userId: Long? = null,
)
