/*
 * Maps a tracker model string to its tracker class and returns it as the common tracker interface.
 * Each implementation receives the same GATT wrapper, device and configuration.
 */
package com.jallelin.pph.tracker.coreble

import android.bluetooth.BluetoothDevice
import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.models.PPHTrackerConfiguration
import com.jallelin.pph.tracker.trackertypes.axtrofit.PPHAxtroFitTracker
import com.jallelin.pph.tracker.trackertypes.axtrofit2.PPHAxtroFit2Tracker
import com.jallelin.pph.tracker.trackertypes.careeach.PPHCareeachHRTracker
import com.jallelin.pph.tracker.trackertypes.glidehr.PPHGlideHRTracker
import com.jallelin.pph.tracker.trackertypes.tempox.PPHTempoXTracker

class PPHBleTrackerFactory : PPHLoggable {

    companion object {

        /**
         * Declared on the companion object, so it can be called without creating a factory.
         */
        fun buildBLETracker(
            model: String,
            gatt: PPHBluetoothGatt,
            device: BluetoothDevice,
            config: PPHTrackerConfiguration
        ): IPPHBleTracker {
            // Matching is exact and case-sensitive. Both numeric codes build the same TempoX
            // tracker.
            return when (model) {
                "1810","1811" ->
                    PPHTempoXTracker(gatt, device, config)
                "AXTRO_FIT" ->
                    PPHAxtroFitTracker(gatt, device, config)
                "AXTRO_FIT_2" ->
                    PPHAxtroFit2Tracker(gatt, device, config)
                "WP-809" ->
                    PPHCareeachHRTracker(gatt, device, config)
                "BX02" ->
                    PPHGlideHRTracker(gatt, device, config)
                else -> {
                    // Any unlisted model ends here with no tracker built, so callers must avoid or
                    // catch this Error.
                    throw Error() // Unknown model
                }
            }

        }

    }
}
