/*
 * Serializable request body with one optional customer_id, null by default.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class BindCustomerReq(
  val customer_id: Long? = null,
)
