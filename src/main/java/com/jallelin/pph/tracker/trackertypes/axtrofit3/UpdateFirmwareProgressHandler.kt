package com.jallelin.pph.tracker.trackertypes.axtrofit3

/**
 * Forwards each progress value unchanged, with no range check or clamping.
 */
private class UpdateFirmwareProgressHandler(
        private val progress: (Int) -> Unit
    ):
    (p: Int) -> Unit {
    override fun invoke(p: Int) {
        progress.invoke(p)
    }
}
