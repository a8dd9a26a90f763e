/*
 * Stateless function that ignores its argument and always returns null.
 */
package com.mivatix.hulu.ui.employer

object MessagesTabNoKey : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
