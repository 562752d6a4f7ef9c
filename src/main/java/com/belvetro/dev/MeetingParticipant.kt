/*
 * An immutable roster entry holding an id, a display name and three flags.
 */
package com.belvetro.dev

data class MeetingParticipant(
    val id: String,
    val name: String,
    val mine: Boolean,
    val muted: Boolean,
    val speaking: Boolean,
)
