/*
 * Serializable business modes, plus a parser from stored names.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
enum class InventoryMode {
    idle, platform_pick, offline_sale, sale_return, stock_in, stock_out;

    companion object {
        /**
         * Case-sensitive exact name match; null or unknown strings fall back to idle.
         */
        fun from(s: String?): InventoryMode = entries.firstOrNull { it.name == s } ?: idle
    }
}
