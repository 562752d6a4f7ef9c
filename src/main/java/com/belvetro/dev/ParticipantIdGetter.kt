/*
 * A singleton property reference that reads a MeetingParticipant's id and can be used as a getter
 * function.
 */
package com.belvetro.dev

import kotlin.jvm.internal.PropertyReference1Impl

private object ParticipantIdGetter : PropertyReference1Impl(
    MeetingParticipant::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0
) {
    /**
     * The cast fails for a receiver that is not a MeetingParticipant.
     */
    override fun get(receiver: Any?): Any = (receiver as MeetingParticipant).id
}
