/*
 * Common base for runtime exceptions about invalid tracker data, carrying an optional message.
 */
package com.jallelin.pph.tracker.models

abstract class PPHTrackerDataException(message: String? = null) : RuntimeException(message)
