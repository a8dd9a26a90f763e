/*
 * Immutable chat message made of an id, a ChatRole and its text, with equality by value.
 */
package com.mivatix.hulu.ui.screens

internal data class ChatItem(val id: String, val role: ChatRole, val text: String)
