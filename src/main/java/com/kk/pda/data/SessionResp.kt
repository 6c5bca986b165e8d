/*
 * Serializable wrapper holding exactly one InventorySession under the key `session`.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class SessionResp(val session: InventorySession)
