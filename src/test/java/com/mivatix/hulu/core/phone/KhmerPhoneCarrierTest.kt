/*
 * Checks that detectKhmerCarrier finds the same carrier for one number in local form with a
 * leading 0 and in +855 form, spaces included.
 */
package com.mivatix.hulu.core.phone

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KhmerPhoneCarrierTest {
    @Test
    fun nineDigitLocalAndCountryCodeNumbersFindTheirCarrier() {
        assertEquals(KhmerCarrierKind.Cellcard, detectKhmerCarrier("012 345 678"))
        assertEquals(KhmerCarrierKind.Cellcard, detectKhmerCarrier("+855 12 345 678"))
    }
}
