package com.mivatix.hulu.core.phone

/**
 * Detect Cambodian mobile carrier from a phone string.
 *
 * Non-digit characters are ignored and a leading `855` country code is stripped.
 * Returns [KhmerCarrierKind.Unknown] when the string is empty or the prefix is unrecognised.
 */
fun detectKhmerCarrier(rawPhone: String): KhmerCarrierKind {
    val digits = rawPhone.filter { it.isDigit() }
    if (digits.isEmpty()) return KhmerCarrierKind.Unknown

    // Normalise towards the local format starting with '0'
    val local: String = when {
        // The country code is stripped only when at least 8 digits follow it. For example, "855 96
        // 123 4567" leaves "961234567", which becomes "0961234567" and maps to Smart.
        digits.startsWith("855") && digits.length >= 11 -> {
            val rest = digits.drop(3)
            if (rest.startsWith("0")) rest.take(10) else "0${rest.take(9)}"
        }
        // Nine digits not starting with '0' are treated as a local number missing its leading '0'.
        digits.length == 9 && !digits.startsWith("0") -> "0$digits"
        digits.startsWith("0") -> digits.take(10)
        else -> digits.take(10)
    }

    // One or two digits cannot form a three-digit table key.
    if (local.length < 3) return KhmerCarrierKind.Unknown

    // Prefix tables keyed by the first three digits of the local number.
    val p3 = local.take(3)
    val smart = setOf("010", "015", "016", "069", "070", "081", "086", "087", "093", "096", "098")
    val cellcard = setOf("011", "012", "014", "017", "061", "076", "077", "078", "085", "089", "092", "095", "099")
    val metfone = setOf("031", "038", "039", "060", "068", "090", "097")

    return when (p3) {
        in smart -> KhmerCarrierKind.Smart
        in cellcard -> KhmerCarrierKind.Cellcard
        in metfone -> KhmerCarrierKind.Metfone
        else -> KhmerCarrierKind.Unknown
    }
}
