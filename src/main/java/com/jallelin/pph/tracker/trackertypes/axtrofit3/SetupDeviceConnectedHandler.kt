/*
 * Continues tracker setup once the connect-and-subscribe step reports back. If that step
 * succeeded, it sends a fixed batch of setup commands built from tracker.config and setupParams
 * over tracker.gatt. If none of them fail, it runs safeSetTimeAndTimezone. The complete callback
 * is called on every path, with the error that stopped the flow or with null after both stages
 * succeed.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3

import com.jallelin.pph.tracker.logger
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.models.PPHTrackerSetupParams
import com.jallelin.pph.tracker.trackercommon.commands.PPHSendPasswordCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHSendPasswordCommandParams
import com.jallelin.pph.tracker.trackercommon.commands.PPHSetHeartRatePercentageCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHSetHeartRatePercentageCommandParams
import com.jallelin.pph.tracker.trackercommon.commands.PPHSetUserProfileCommand
import com.jallelin.pph.tracker.trackercommon.commands.PPHSetUserProfileCommandParams
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3GetTrackerParametersCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3SetTrackerParametersCommand
import com.jallelin.pph.tracker.trackertypes.axtrofit3.commands.PPHAxtroFit3SetTrackerParametersCommandParams

internal class SetupDeviceConnectedHandler(
        private val tracker: PPHAxtroFit3Tracker,
        private val complete: (error: PPHTrackerError?) -> Unit,
        private val setupParams: PPHTrackerSetupParams
    ):
        (PPHTrackerError?) -> Unit {
    override fun invoke(e: PPHTrackerError?) {
        // A connection error skips every command and goes straight to complete.
        e?.let { complete(it); return }
        logger?.info("", "Connect and subscribe to ble-device done")
        // Commands are handed to executeCommands in this list order. The password from
        // tracker.config must be non-null, or the !! throws before anything is sent. Sleep
        // tracking is sent as false when setupParams leaves enableSleepTracking null.
        val commands: List<PPHBleCommandV3<*, *>> =
            listOf(
                PPHSendPasswordCommand(
                    PPHSendPasswordCommandParams(
                        tracker.config.password!!
                    )
                ),
                PPHAxtroFit3GetTrackerParametersCommand(),
                PPHSetUserProfileCommand(
                    PPHSetUserProfileCommandParams(
                        tracker.config.gender,
                        tracker.config.age,
                        tracker.config.height,
                        tracker.config.weight
                    )
                ),
                PPHAxtroFit3SetTrackerParametersCommand(
                    PPHAxtroFit3SetTrackerParametersCommandParams(setupParams.enableSleepTracking ?: false)
                ),
                PPHSetHeartRatePercentageCommand(
                    PPHSetHeartRatePercentageCommandParams()
                )
            )

        tracker.gatt.executeCommands(
            commands = commands,
            callback = { cmdResults ->
                logger?.info("", "Setup-device finished: $cmdResults")
                val errors = cmdResults.mapNotNull { it.third }
                if (errors.isNotEmpty()) {
                    logger?.error("", "Error during setup-device: $errors")
                    // When several commands failed, only the last collected error reaches
                    // complete, and the full list appears only in the log above.
                    complete(errors.last())
                    // Returning here keeps the time setting from running after a failed command
                    // batch.
                    return@executeCommands
                }
                logger?.info("", "Start safe-set-time-&-timezone")
                tracker.safeSetTimeAndTimezone { safeError: PPHTrackerError? ->
                    safeError?.let {
                        // A time-setting error ends setup with that error, even though every setup
                        // command succeeded.
                        logger?.error("", "Error during safe-set-time-&-timezone: $it")
                        complete(it)
                        return@safeSetTimeAndTimezone
                    }
                    // Setup counts as done only after both the command batch and the time setting
                    // have succeeded.
                    complete(null)
                }
            }
        )
    }
}
