/*
 * Receives the outcome of a runtime permission request.
 */
package com.jallelin.pph.tracker.coreble

interface IPPHBlePermissionListener {
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    )
}
