/*
 * Holds a chat message's state. Each message gets a fresh random id and the current time by
 * default, and both delivery flags start false.
 */
package com.belvetro.dev

import java.util.UUID

data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val sender: String,
    val mine: Boolean,
    val text: String,
    val image: ChatImage? = null,
    val time: Long = System.currentTimeMillis(),
    val failed: Boolean = false,
    val sending: Boolean = false,
    val video: ChatVideo? = null
)
