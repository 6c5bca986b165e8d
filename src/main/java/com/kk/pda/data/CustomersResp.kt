/*
 * Serializable list of customers plus a total; absent fields decode as an empty list and zero.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class CustomersResp(
    val items: List<MerchantCustomer> = emptyList(),
    val total: Int = 0
)
