package com.kk.pda.scan

object ScanCodes {
  const val SKU = "KKS:"
  const val PAIR = "KKP:"
  const val OFFLINE_SALE = "KKW:"
  const val RET = "RET,"
  const val CUSTOMER = "KKC:"
  const val ORDER = "KKO:"
  const val PACKAGING = "KKPKG:"
  /** تحقق بيكآب مدفوع. */
  const val PICKUP_PAID = "KKPAID:"
  /** تحقق بيكآب على الحساب. */
  const val PICKUP_CREDIT = "KKCREDIT:"
  /** تحقق بيكآب. */
  const val PICKUP = "KKPICKUP:"
  const val OUT = "OUT,"

  /** بادئات تُقبَل بفاصلة منقوطة بدل النقطتين — يُحوَّل داخل المسح إلى : */
  private val NORM_TAGS = listOf("KKPAID", "KKCREDIT", "KKPICKUP", "KKPKG", "KKO", "KKC", "KKS", "KKW")

  /** توحيد QR: RET; / OUT; → بادئة الإيصال */
  fun normalizeScanRaw(raw: String): String {
    var s = raw.trim()
    if (s.isEmpty()) return s
    // Only a leading RET; or OUT; is rewritten to the comma form.
    s = s.replace(Regex("^RET;", RegexOption.IGNORE_CASE), RET)
    s = s.replace(Regex("^OUT;", RegexOption.IGNORE_CASE), OUT)
    for (tag in NORM_TAGS) {
      // The match is unanchored and keeps the tag's original case, so "kkpaid;9" becomes
      // "kkpaid:9".
      s = s.replace(Regex("($tag);", RegexOption.IGNORE_CASE), "\$1:")
    }
    return s
  }

  /** بادئة KKPKG: أو الكود المخصص نفسه أو KKPKG بدون نقطتين. */
  fun isPackaging(
    raw: String,
    customCode: String? = null,
  ): Boolean {
    val v = normalizeScanRaw(raw)
    val u = v.uppercase()
    if (u == "KKPKG" || u.startsWith(PACKAGING)) return true
    val custom = customCode?.trim().orEmpty()
    if (custom.isEmpty()) return false
    // A custom code equal to the built-in tag adds nothing beyond the check above.
    if (custom.equals("KKPKG", true) || custom.equals(PACKAGING, true)) return false
    if (v == custom) return true
    // Case is ignored only for printable ASCII custom codes; others must match exactly.
    if (custom.all { it.code in 32..126 } && u == custom.uppercase()) return true
    return false
  }

  /** تصنيف خفيف محلي */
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
   * كود بيكآب بدون بادئة رسمية: رمز قصير (8 خانات أو أقل) لا يحتوي ":".
   */
  fun pickupScanAsPlainCode(raw: String): Boolean {
    val v = raw.trim()
    // These prefix checks are case-sensitive.
    if (v.startsWith(PICKUP) || v.startsWith(PICKUP_PAID) || v.startsWith(PICKUP_CREDIT)) return false
    // Length counts after trimming, so an empty string also passes.
    if (v.length > 8) return false
    if (v.contains(":")) return false
    return true
  }

  /** مدفوع / على الحساب حسب البادئة */
  fun detectPickupSettlement(raw: String): String? {
    val v = raw.trim()
    // KKPICKUP: alone gives null.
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
