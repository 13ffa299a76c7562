/*
 * Checks whether Bluetooth is on and, if not, asks the user to enable it through a launcher
 * supplied by the host. config must be called first to install that launcher. isBleEnabled then
 * stores its completion and fires the enable-request intent. The host must pass its activity
 * result to onActivityResult, which completes with true only for RESULT_OK under the matching
 * request code.
 */
package com.jallelin.pph.tracker.coreble

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent

class PPHBleActivityEventManager (private val context: Context) {
    private var complete: ((success: Boolean) -> Unit)? = null
    private val requestCode = 721 // For Bluetooth 0x02D1
    private var request: ((intent: Intent, requestCode: Int) -> Unit)? = null

    fun config(request: (intent: Intent, requestCode: Int) -> Unit) {
        this.request = request
    }

    fun isBleEnabled(complete: ((success: Boolean) -> Unit)) {
        if (isBluetoothEnable()) {
            complete(true)
            return
        }
        // Only the latest completion is kept, so an earlier pending caller is never answered if
        // this is called again.
        this.complete = complete

        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // Without a prior config call, request is null, nothing launches, and the completion never
        // fires.
        request?.let { it(intent, requestCode) }
    }

    @SuppressLint("MissingPermission")
    private fun isBluetoothEnable(): Boolean {
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        return bluetoothManager.adapter.isEnabled
    }

    fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode == this.requestCode) {
            complete?.let {
                it(resultCode == Activity.RESULT_OK)
            }
        }
    }
}
