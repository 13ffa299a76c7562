/*
 * Takes the server time in seconds and builds one sleep command per day to sync. It runs them on
 * the tracker's gatt, with SleepDataCommandResults as the callback that finishes through complete.
 * A null timestamp ends the request at once with ServerTimeNotAvailable and an empty list.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3

import com.jallelin.pph.tracker.models.GetTrackerDataResponse
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.SleepSession
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetSleepIntraDayDataCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetSleepIntraDayDataCommandParams
import com.jallelin.pph.tracker.utils.getDaysToSync
import java.util.Date

internal class SleepDataDaysHandler(
    val tracker: PPHAxtroFit3Tracker,
    val complete: (PPHTrackerError?, GetTrackerDataResponse<List<SleepSession>>) -> Unit,
    val days: Int
) : (Int?) -> Unit {
    override fun invoke(serverNowTimestamp: Int?) {
        if (serverNowTimestamp == null) {
            complete(PPHTrackerError.ServerTimeNotAvailable, GetTrackerDataResponse(emptyList()))
        } else {
            // The timestamp is in seconds. It is widened to Long before multiplying by 1000 so the
            // millisecond value cannot overflow Int: 1,700,000,000 s becomes 1,700,000,000,000 ms.
            val serverNow = Date(serverNowTimestamp.toLong() * 1000)

            // The +1 includes the current day. If getDaysToSync returns 2, commands are built for
            // offsets 0, 1 and 2.
            val daysCount =
                    getDaysToSync(days, serverNow, tracker.config.lastSyncedAt) + 1

            // One sleep command per day, counted back from the server time
            val commands =
                    0.until(daysCount).map { daysToSubtract ->
                        PPHAxtroFit3GetSleepIntraDayDataCommand(
                                PPHAxtroFit3GetSleepIntraDayDataCommandParams(
                                        daysToSubtract,
                                        serverNow
                                )
                        )
                    }

            tracker.gatt.executeCommands(commands, true, SleepDataCommandResults(this, serverNow))
        }
    }
}
