/*
 * Serializable request body carrying one required ticket string, which has no default value.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class HandoffRedeemReq(val ticket: String)
