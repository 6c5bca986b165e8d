/*
 * Defines a kotlinx-serializable record of user, shop, image-display and staff fields, whose
 * snake_case property names are the serialized keys.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

/**
 * Every field is nullable with a null default, so a key absent from input decodes as null instead
 * of failing.
 */
@Serializable
data class MeResp(
    val id: Long? = null,
    val username: String? = null,
    val company_name: String? = null,
    val shop_avatar: String? = null,
    val user_type: String? = null,
    val phone: String? = null,
    val cashier_show_sku_image: Boolean? = null,
    val receipt_print_sku_image: Boolean? = null,
    val is_owner: Boolean? = null,
    val staff_id: Long? = null,
    val staff_login_name: String? = null,
    val staff_display_name: String? = null,
)
