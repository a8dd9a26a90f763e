/*
 * Holds one compile-time constant, the default work city code string.
 */
package com.mivatix.hulu.ui.employer

object EmployerAddressDefaults {
    const val DEFAULT_WORK_CITY_CODE: String = "KH-1830103"
}
