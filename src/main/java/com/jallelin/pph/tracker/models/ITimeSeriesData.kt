/*
 * Lets any record expose one Date as its point in time.
 */
package com.jallelin.pph.tracker.models

import java.util.Date

interface ITimeSeriesData {
    val datetime: Date
}
