/*
 * Nordic DFU service subclass whose notification has no activity to open.
 */
package com.jallelin.pph.tracker.ota

import android.app.Activity
import no.nordicsemi.android.dfu.DfuBaseService

class Tempo4DfuService : DfuBaseService() {
    override fun getNotificationTarget(): Class<out Activity>? {
        return null
    }
}
