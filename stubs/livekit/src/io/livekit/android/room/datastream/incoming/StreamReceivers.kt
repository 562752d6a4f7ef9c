/*
 * Stand-in for the LiveKit Android client's incoming data stream readers: the chunks another
 * in-process Room sent, as a flow.
 */
package io.livekit.android.room.datastream.incoming

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList

class TextStreamReceiver internal constructor(val flow: Flow<String>) {
    suspend fun readAll(): List<String> = flow.toList()
}

class ByteStreamReceiver internal constructor(val flow: Flow<ByteArray>)
