/*
 * Serializable reply holding a required ticket, a lifetime that defaults to 180, and an optional
 * path.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class HandoffCreateResp(
    val ticket: String,
    /** 过期秒数。 */
    val expires_in: Int = 180,
    val open_path: String? = null
)
