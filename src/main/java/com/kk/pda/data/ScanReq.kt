/*
 * Serializable data pairing a raw string with an integer quantity.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class ScanReq(
    val raw: String,
    val qty: Int,
)
