/*
 * Subscribes to one tracker characteristic through the GATT wrapper and forwards notifications to
 * the command center. A null payload is reported as ReadFailed, step and MVPA characteristics are
 * dispatched with the matching ActionType, and other ids are dropped.
 */
package com.jallelin.pph.tracker.trackertypes.careeach

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.coreble.PPHBluetoothGatt
import com.jallelin.pph.tracker.models.PPHTrackerError

class PPHCareeachHRListener(private val gatt: PPHBluetoothGatt, private val sm: PPHCareeachHRCommandCenter): PPHLoggable {

    /**
     * Only the most recently subscribed id is kept, so stopSubscribe unsubscribes just that one.
     */
    private var currentId: String? = null

    fun startSubscribe(id: String) {
        currentId = id
        gatt.subscribe(id) { data ->
            
            if(data == null) {
                sm.dispatchError(PPHTrackerError.ReadFailed)
                return@subscribe
            }

            when(id) {
                stepCharacteristicsId -> sm.dispatchData(data, ActionType.STEP_DATA)
                mvpaCharacteristicsId -> sm.dispatchData(data, ActionType.MVPA_DATA)
            }
        }
    }

    fun stopSubscribe() {
        currentId?.let { 
            gatt.unsubscribe(it)
        }
    }
}
