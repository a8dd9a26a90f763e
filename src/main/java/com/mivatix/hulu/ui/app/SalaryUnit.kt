/*
 * Lists the three pay periods a salary amount can be quoted in.
 */
package com.mivatix.hulu.ui.app

internal enum class SalaryUnit { MONTH, DAY, HOUR }
