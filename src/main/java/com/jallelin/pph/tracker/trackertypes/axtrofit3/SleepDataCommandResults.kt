/*
 * Turns the batch of sleep command results into one outcome for SleepDataDaysHandler, reported
 * through its complete callback. If any result carries a TimeOut error, it reports TimeOut with an
 * empty session list. Otherwise it pulls the SleepRecord items out of every GetDataResponse. It
 * then passes them to parseAxtroFit3PastDaysSleepSessions with the server time and the tracker
 * config's registration and last-sync dates. The sessions it gets back are reported with no error.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.longInfo
import com.jallelin.pph.tracker.models.GetDataResponse
import com.jallelin.pph.tracker.models.GetTrackerDataResponse
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.SleepRecord
import com.jallelin.pph.tracker.models.SleepSession
import java.util.Date

// Each command result: Triple(String, response: Any?, error: PPHTrackerError?)
internal class SleepDataCommandResults(val daysHandler: SleepDataDaysHandler, val serverNow: Date) :
    (LinkedHashSet<Triple<String, Any?, PPHTrackerError?>>) -> Unit by { cmdResults ->
            val errors = cmdResults.mapNotNull { it.third }
            /**
             * Only TimeOut stops the batch. Results with other errors still reach the else branch,
             * where only their non-null responses are used.
             */
            if (errors.contains(PPHTrackerError.TimeOut)) {
                logger?.error("", "Error during get-sleep-data: $errors")
                daysHandler.complete(
                        PPHTrackerError.TimeOut,
                        GetTrackerDataResponse<List<SleepSession>>(emptyList())
                )
            } else {
                // Each is-check comes before its matching cast, so no cast can throw. Results keep
                // the LinkedHashSet order. For example, two responses holding lists of 3 and 2
                // records give 5 records.
                val records =
                        cmdResults
                                .mapNotNull { it.second }
                                .asSequence()
                                .filter { it is GetDataResponse<*> }
                                .map(SleepDataPastDaysItems)
                                .filter(SleepDataIsList)
                                .flatMap { it as Iterable<*> }
                                .filter(SleepDataIsSleepRecord)
                                .map { it as SleepRecord }
                                .toList()

                logger?.longInfo("", "Raw sleep-records: (${records.size}): $records")

                val result =
                        parseAxtroFit3PastDaysSleepSessions(
                                records,
                                serverNow,
                                daysHandler.tracker.config.registeredAt,
                                daysHandler.tracker.config.lastSyncedAt
                        )

                logger?.longInfo("", "Get-sleep-data result (${result.size}): $result")

                daysHandler.complete(null, GetTrackerDataResponse<List<SleepSession>>(result))
            }
        }
