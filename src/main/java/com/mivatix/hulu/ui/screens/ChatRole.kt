/*
 * Two roles that tell bot chat messages apart from user ones.
 */
package com.mivatix.hulu.ui.screens

internal enum class ChatRole { BOT, USER }
