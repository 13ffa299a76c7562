/*
 * Three possible outcomes for a tracker response: success, failure or unrecognized.
 */
package com.jallelin.pph.tracker.models

enum class ResponseStatus { Success, Fail, Unrecognized }
