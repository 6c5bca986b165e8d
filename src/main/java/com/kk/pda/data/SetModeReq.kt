/*
 * Serializable request holding one required mode; decoding fails without it.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class SetModeReq(
    val mode: String
)
