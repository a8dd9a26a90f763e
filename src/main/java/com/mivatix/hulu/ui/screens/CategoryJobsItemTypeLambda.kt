/*
 * Item-type lambda that ignores both arguments and always returns null.
 */
package com.mivatix.hulu.ui.screens

private val CategoryJobsItemTypeLambda = { _: Int, _: Any? -> null }
