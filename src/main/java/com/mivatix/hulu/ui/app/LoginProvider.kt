/*
 * Lists the sign-in options, each paired with a lowercase key string matching its name.
 */
package com.mivatix.hulu.ui.app

enum class LoginProvider(val analyticsKey: String) {
    FACEBOOK("facebook"),
    TELEGRAM("telegram"),
    GOOGLE("google"),
    TEST("test")
}
