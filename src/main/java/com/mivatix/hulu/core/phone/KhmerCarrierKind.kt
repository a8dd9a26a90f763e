/*
 * Carrier categories returned by detectKhmerCarrier; Unknown covers empty or unmatched input.
 */
package com.mivatix.hulu.core.phone

enum class KhmerCarrierKind {
    Smart,
    Cellcard,
    Metfone,
    Unknown,
}
