/*
 * Immutable accepted-call record whose call, room and caller fields are all non-null.
 */
package com.telbelix.flow_messenger

data class NativeAcceptedCallSnapshot(
    val callId: String,
    val roomId: String,
    val callerNickname: String,
)
