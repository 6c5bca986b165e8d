/*
 * Parses a pairing scan into agent connection details and returns null if any part is missing or
 * malformed.
 */
package com.kk.pda.scan

/** 解析 KKP:host:port|token */
fun parsePairCode(raw: String): AgentPairInfo? {
  val trimmed = raw.trim()
  if (!trimmed.uppercase().startsWith(ScanCodes.PAIR)) return null
  // Drops the four-character prefix, which was matched case-insensitively, so "kkp:" is accepted
  // too.
  val rest = trimmed.substring(4)
  val pipe = rest.indexOf('|')
  if (pipe < 0) return null
  val portPart = rest.substring(0, pipe)
  val token = rest.substring(pipe + 1).trim()
  if (portPart.isEmpty() || token.isEmpty()) return null
  val lastColon = portPart.lastIndexOf(':')
  if (lastColon <= 0) return null
  val host = portPart.substring(0, lastColon)
  val portStr = portPart.substring(lastColon + 1)
  val port = portStr.toIntOrNull() ?: return null
  if (host.isEmpty() || port <= 0) return null
  return AgentPairInfo(
    host = host,
    port = port,
    token = token,
    url = "http://$host:$port",
  )
}
