/*
 * Passes each firmware update progress value unchanged to the progress callback.
 */
package com.jallelin.pph.tracker.trackertypes.axtrofit3

internal class UpdateFirmwareProgressHandler(
        private val progress: (Int) -> Unit
    ):
    (Int) -> Unit {
    override fun invoke(p: Int) {
        progress.invoke(p)
    }
}
