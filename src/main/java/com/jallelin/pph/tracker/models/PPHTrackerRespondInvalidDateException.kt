/*
 * Signals that a tracker response carried a date that is invalid.
 */
package com.jallelin.pph.tracker.models

class PPHTrackerRespondInvalidDateException(message: String? = null) : PPHTrackerDataException(message)
