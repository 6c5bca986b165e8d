/*
 * Holds the agent address, token and base URL read from a pairing code.
 */
package com.kk.pda.scan

data class AgentPairInfo(
  val host: String,
  val port: Int,
  val token: String,
  val url: String,
)
