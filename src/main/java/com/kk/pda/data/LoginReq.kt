/*
 * Serializable login request carrying the username and password as plain strings.
 */
package com.kk.pda.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginReq(val username: String, val password: String)
