/*
 * Serializable request that carries one integer, encoded under the key qty.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class SetPackagingQtyReq(val qty: Int)
