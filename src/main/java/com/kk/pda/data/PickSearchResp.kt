/*
 * Holds pick search results; when decoding, an absent items field becomes an empty list.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class PickSearchResp(
    val items: List<PickProduct> = emptyList()
)
