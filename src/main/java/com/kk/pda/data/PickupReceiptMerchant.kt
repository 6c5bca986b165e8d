/*
 * Serializable merchant contact record whose fields default to empty strings when absent.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class PickupReceiptMerchant(
    val company_name: String = "",
    val username: String = "",
    val mobile: String = "",
    val wechat: String = "",
)
