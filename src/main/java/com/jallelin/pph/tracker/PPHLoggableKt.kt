/*
 * Holds the shared top-level logger used by PPHLoggable, exposes it to Java through a getter, and
 * splits long messages into chunks for logging.
 */
@file:JvmName("PPHLoggableKt")

package com.jallelin.pph.tracker

import com.jallelin.pph.logger.PPHLogger

var logger: PPHLogger? = null

@JvmName("getTrackerLogger")
fun getLogger(): PPHLogger? = logger

fun PPHLogger.longInfo(tag: String, msg: String) {
    // A 40000-character message becomes chunks of 15000, 15000 and 10000, logged as CHUNK-0 to
    // CHUNK-2.
    val chunkSize = 15000
    val chunks = msg.chunked(chunkSize)
    if (chunks.size == 1) {
        this.info(tag, msg)
        return
    }

    chunks.forEachIndexed { index, chunk -> this.info(tag, "CHUNK-$index: $chunk") };
}
