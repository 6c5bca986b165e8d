/*
 * Serializable request that carries one string, encoded under the key pay_status.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class SettlePlatformOrderReq(val pay_status: String)
