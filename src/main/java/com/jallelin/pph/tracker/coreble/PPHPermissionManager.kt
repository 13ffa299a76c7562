/*
 * Asks the user for the runtime permissions needed for Bluetooth work: fine location on every
 * version, plus Bluetooth scan and connect on Android 12 and later, and separately external
 * storage read and write. config must run first to supply the activity and the callback that
 * actually issues the system request. isPermissionGranted then keeps its completion callback and
 * either answers at once or asks for the missing permissions. The host must pass the system's
 * answer to onRequestPermissionsResult, which turns it into a success flag and a list of failed
 * permission labels for the stored callback.
 */
package com.jallelin.pph.tracker.coreble

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.jallelin.pph.tracker.PPHLoggable

/**
 * The class helps handling location, Bluetooth and storage permissions
 */
class PPHPermissionManager(private val context: Context) : PPHLoggable {

    var allowAppPermissionAlertText: String? = null
    var allowLocationPermissionAlertText: String? = null

    /**
     * Marks requests from isPermissionGranted; onRequestPermissionsResult handles only results
     * carrying this code.
     */
    private val permissionRequestCode = 3232
    private val locationRequest = "android.permission.ACCESS_FINE_LOCATION"
    private var activity: Activity? = null
    /**
     * Kept between isPermissionGranted and onRequestPermissionsResult, and replaced by each new
     * isPermissionGranted call.
     */
    private var complete: ((Boolean, List<String>) -> Unit)? = null
    private var requestPermission: ((requestCode: Int, permission: Array<String>) -> Unit)? = null

    fun config(activity: Activity?, requestPermission: (requestCode: Int, permission: Array<String>) -> Unit) {
        this.activity = activity
        this.requestPermission = requestPermission
    }

    fun isPermissionGranted(complete: (Boolean, List<String>) -> Unit) {
        val currentActivity = activity
        val requestPermissionAlias = requestPermission

        // Without config, or after config with a null activity, the caller is told false with an
        // empty list and nothing is requested.
        if (currentActivity != null && requestPermissionAlias != null) {
            this.complete = complete

            val permissions = mutableListOf<String>()
            if (!isLocationGranted()) {
                permissions.add(locationRequest)
            }
            // Below Android 12 isBluetoothGranted is always true, so only location can be added
            // there.
            if (!isBluetoothGranted()) {
                //For Android 12 and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permissions.add("android.permission.BLUETOOTH_CONNECT")
                    permissions.add("android.permission.BLUETOOTH_SCAN")
                }
            }

            // When everything is granted the answer comes at once; otherwise it comes later
            // through onRequestPermissionsResult.
            if (permissions.isEmpty()) {
                complete(true, emptyList())
            } else {
                val permissionsList = permissions.toTypedArray()
                // Only the location rationale is checked, so a request for the Bluetooth
                // permissions alone goes straight to the system without the dialog.
                if (ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, locationRequest)) {
                    showAlert {
                        requestPermission!!(permissionRequestCode, permissionsList)
                    }
                } else {
                    requestPermissionAlias(permissionRequestCode, permissionsList)
                }
            }

        } else {
            logError("Unknown error: Activity / Request Permission are null")
            complete(false, emptyList())
            return
        }
    }

    private fun isLocationGranted() =
        ContextCompat.checkSelfPermission(context, locationRequest) == PackageManager.PERMISSION_GRANTED

    private val externalStorageReadRequest = "android.permission.READ_EXTERNAL_STORAGE"
    private val externalStorageWriteRequest = "android.permission.WRITE_EXTERNAL_STORAGE"
    private val storageRequestCode = 3233

    /**
     * Requests the external storage read and write permissions if they are not granted yet.
     *
     * @param context context from application caller.
     * @param requestStoragePermission called with the request code and the permissions to request.
     */
    fun checkStoragePermission(context: Context,
                               requestStoragePermission: (requestCode: Int, permission: Array<String>) -> Unit) {
        // Both permissions are asked for if either one is missing; nothing happens when both are
        // granted, and no outcome is reported back here.
        val permissions = arrayOf(externalStorageReadRequest, externalStorageWriteRequest)
        if (!isStorageGranted(context)) {
            requestStoragePermission(storageRequestCode, permissions)
        }
    }

    private fun isStorageGranted(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, externalStorageReadRequest) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, externalStorageWriteRequest) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun isBluetoothGranted(): Boolean {
        // Starts true because before Android 12 no runtime Bluetooth permission is checked here.
        var result = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //For Android 12 and above
            // Scan and connect must both be granted for the Bluetooth check to pass.
            val isBluetoothConnectGranted = ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") ==
                    PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") ==
                    PackageManager.PERMISSION_GRANTED
            logInfo(">= Android 12 checking $BluetoothConnectPermission: $isBluetoothConnectGranted")
            result = isBluetoothConnectGranted
        }

        return result
    }

    private fun showAlert(complete: () -> Unit) {
        logInfo("Displaying Location Permission Rationale")

        // The dialog cannot be cancelled, so its single button is the only way out, and that
        // button always goes on to the permission request.
        val builder = AlertDialog.Builder(activity!!)
        builder.setCancelable(false)
        builder.setTitle("Allow app permissions")
        builder.setMessage(allowAppPermissionAlertText ?: DefaultAllowAppPermissionAlertText)
        builder.setPositiveButton(android.R.string.yes) { _, _ ->
            complete()
        }

        val dialog = builder.create()
        dialog.show()

        // The button is fetched after show(), since the dialog creates its buttons when it is
        // shown.
        val okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE) //Set the COLOR
        okBtn.setTextColor(Color.parseColor("#4CB5AB"))
    }

    private fun showShareYourLocationAlert() {
        logInfo("Displaying Share Your Location / Go to Settings")

        val builder = AlertDialog.Builder(activity!!)
        builder.setCancelable(false)
        builder.setTitle("Share your Location")
        builder.setMessage(allowLocationPermissionAlertText ?: DefaultAllowLocationPermissionAlertText)
        builder.setNegativeButton("BACK") { _, _ ->
            logInfo("back")
        }
        builder.setPositiveButton("GO TO SETTINGS") { _, _ ->
            logInfo("opening settings")
            // Opens this app's details screen in system settings, where the user can grant the
            // permission by hand.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.data = Uri.fromParts("package", context.packageName, null)
            activity?.startActivity(intent)
        }

        val dialog = builder.create()
        dialog.show()
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>?, grantResults: IntArray?) {
        logInfo("Permission Result: $requestCode")

        // Results with any other request code, such as the storage one, or with null arrays are
        // ignored, and no callback runs.
        if (requestCode == permissionRequestCode && permissions != null && grantResults != null) {
            val failedRequest = mutableListOf<String>()
            val locationIndex = permissions.indexOf(locationRequest)

            // A permission that was not requested (index -1), or that has no matching result,
            // counts as not denied. Empty results come from an interrupted request, where the
            // permissions still missing are counted as denied below.
            if (locationIndex >= 0 && grantResults.size > locationIndex &&
                grantResults[locationIndex] != PackageManager.PERMISSION_GRANTED) {
                logInfo("Location Permission denied: ${grantResults[locationIndex]}")
                failedRequest.add(LocationPermission)
            }

            //for Bluetooth scan and connection
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { //For Android 12 and above
                // Scan and connect each count as denied only when they were requested and have a
                // non-granted result; either one denied adds a single Bluetooth label.
                val scanIndex = permissions.indexOf("android.permission.BLUETOOTH_SCAN")
                val connectIndex = permissions.indexOf("android.permission.BLUETOOTH_CONNECT")

                val scan = if (scanIndex >= 0 && grantResults.size > scanIndex &&
                    grantResults[scanIndex] != PackageManager.PERMISSION_GRANTED) {
                    true
                } else {
                    false
                }

                val connect = if (connectIndex >= 0 && grantResults.size > connectIndex &&
                    grantResults[connectIndex] != PackageManager.PERMISSION_GRANTED) {
                    true
                } else {
                    false
                }

                logInfo("BLE scan Permission denied: $scan")
                logInfo("BLE connect Permission denied: $connect")
                
                if (scan || connect) {
                    logInfo("BLE Permission denied")
                    failedRequest.add(BluetoothConnectPermission)
                }
            }

            // For example, with no results on Android 12 while location is still missing and scan
            // and connect are granted, the list holds just the location label and the callback
            // gets false. The index checks above skip empty arrays, so no label is ever added
            // twice.
            if (grantResults.isEmpty()) {
                if (!isLocationGranted()) failedRequest.add(LocationPermission)
                if (!isBluetoothGranted()) failedRequest.add(BluetoothConnectPermission)
            }

            // Example: a request for location, connect and scan with results granted, denied and
            // granted makes connect true, leaves only the Bluetooth connect label in the list, and
            // reports false for success.
            this.complete?.let { it(failedRequest.isEmpty(), failedRequest) }
        }
    }
}
