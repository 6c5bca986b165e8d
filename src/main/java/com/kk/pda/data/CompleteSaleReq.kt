/*
 * Serializable sale-completion request body; pay_status is required, while note defaults to null.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class CompleteSaleReq(val pay_status: String, val note: String? = null)
