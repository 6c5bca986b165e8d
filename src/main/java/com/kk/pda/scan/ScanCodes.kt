/*
 * Defines the scan prefixes and turns raw scanner text into a canonical form and a family.
 * normalizeScanRaw runs first in isPackaging and in classifyScanRaw, and it maps the semicolon
 * variants to the colon and comma prefixes. classifyScanRaw then checks packaging, the pickup
 * prefixes, pair codes and the inventory prefixes in that order. Only after those checks does it
 * fall back to the plain pickup-code test on the raw input. detectPickupSettlement reads the
 * settlement kind from the pickup prefixes.
 */
package com.kk.pda.scan

object ScanCodes {
  const val SKU = "KKS:"
  const val PAIR = "KKP:"
  const val OFFLINE_SALE = "KKW:"
  const val RET = "RET,"
  const val CUSTOMER = "KKC:"
  const val ORDER = "KKO:"
  const val PACKAGING = "KKPKG:"
  /** 自取核销（已付款）。 */
  const val PICKUP_PAID = "KKPAID:"
  /** 自取核销（挂账）。 */
  const val PICKUP_CREDIT = "KKCREDIT:"
  /** 自取核销。 */
  const val PICKUP = "KKPICKUP:"
  const val OUT = "OUT,"

  /** 可用分号代替冒号的前缀——扫码时统一转为 : */
  private val NORM_TAGS = listOf("KKPAID", "KKCREDIT", "KKPICKUP", "KKPKG", "KKO", "KKC", "KKS", "KKW")

  /** 统一 QR：RET; / OUT; → 小票前缀 */
  fun normalizeScanRaw(raw: String): String {
    var s = raw.trim()
    if (s.isEmpty()) return s
    s = s.replace(Regex("^RET;", RegexOption.IGNORE_CASE), RET)
    s = s.replace(Regex("^OUT;", RegexOption.IGNORE_CASE), OUT)
    for (tag in NORM_TAGS) {
      s = s.replace(Regex("($tag);", RegexOption.IGNORE_CASE), "\$1:")
    }
    return s
  }

  /** KKPKG: 前缀、自定义的包装码本身，或不带冒号的 KKPKG。 */
  fun isPackaging(
    raw: String,
    customCode: String? = null,
  ): Boolean {
    val v = normalizeScanRaw(raw)
    val u = v.uppercase()
    if (u == "KKPKG" || u.startsWith(PACKAGING)) return true
    val custom = customCode?.trim().orEmpty()
    if (custom.isEmpty()) return false
    if (custom.equals("KKPKG", true) || custom.equals(PACKAGING, true)) return false
    if (v == custom) return true
    // A custom code made only of printable ASCII also matches case-insensitively; any other custom
    // code must match exactly.
    if (custom.all { it.code in 32..126 } && u == custom.uppercase()) return true
    return false
  }

  /** 本地轻量分类 */
  fun classifyScanRaw(raw: String): Family {
    val v = normalizeScanRaw(raw).uppercase()
    if (v.isEmpty()) return Family.UNKNOWN
    if (isPackaging(v)) return Family.INVENTORY
    if (v.startsWith(PICKUP_PAID) || v.startsWith(PICKUP_CREDIT) || v.startsWith(PICKUP)) {
      return Family.PICKUP_VERIFY
    }
    if (v.startsWith(PAIR)) return Family.UNKNOWN
    if (
      v.startsWith(ORDER) ||
      v.startsWith(CUSTOMER) ||
      v.startsWith(SKU) ||
      v.startsWith(OFFLINE_SALE) ||
      v.startsWith(PACKAGING) ||
      v.startsWith(OUT) ||
      v.startsWith(RET)
    ) {
      return Family.INVENTORY
    }
    // A short code with none of the prefixes above is a plain pickup code.
    if (pickupScanAsPlainCode(raw)) return Family.PICKUP_VERIFY
    return Family.UNKNOWN
  }

  /**
   * 没有正式前缀的自取码：不含 ":" 的短码（8 位或以下）。
   */
  fun pickupScanAsPlainCode(raw: String): Boolean {
    val v = raw.trim()
    if (v.startsWith(PICKUP) || v.startsWith(PICKUP_PAID) || v.startsWith(PICKUP_CREDIT)) return false
    if (v.length > 8) return false
    if (v.contains(":")) return false
    return true
  }

  /** 按前缀区分已付款 / 挂账 */
  fun detectPickupSettlement(raw: String): String? {
    val v = raw.trim()
    if (v.startsWith(PICKUP_PAID, ignoreCase = true)) return "paid"
    if (v.startsWith(PICKUP_CREDIT, ignoreCase = true)) return "on_credit"
    return null
  }

  enum class Family {
    INVENTORY,
    PICKUP_VERIFY,
    UNKNOWN,
  }
}
