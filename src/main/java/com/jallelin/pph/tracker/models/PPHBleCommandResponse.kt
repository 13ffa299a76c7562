/*
 * Base command result; subclasses override the open error and warning, and warning defaults to
 * null.
 */
package com.jallelin.pph.tracker.models

open class PPHBleCommandResponse(open var error: PPHTrackerError?, open var warning: PPHTrackerWarning? = null)
