/*
 * Zero-argument callback whose invoke does nothing, for places that need an action but no effect.
 */
package com.mivatix.hulu.ui.screens

internal object ProfileRecordsNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
