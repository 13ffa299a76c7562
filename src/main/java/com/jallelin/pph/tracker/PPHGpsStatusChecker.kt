/*
 * Shows a non-cancellable alert that asks the user to turn on location when location services are
 * not fully on. The check runs on the calling thread, but the dialog is posted to the context's
 * main looper, so it can be triggered from a timer thread, as the batch scan timeout does.
 */
package com.jallelin.pph.tracker

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.location.LocationManager
import android.os.Handler
import android.widget.Button
import androidx.appcompat.app.AlertDialog

class PPHGpsStatusChecker : PPHLoggable {
    companion object {
        fun showAlertIfGpsIsNotEnabled(context: Context) {
            if (!isGpsEnabled(context)) {
                showAlert(context)
            }
        }

        private fun isGpsEnabled(context: Context): Boolean {
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

            val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            // Both the GPS and network providers must be on; if either is off, the alert is shown.
            return gpsEnabled && networkEnabled
        }

        private fun showAlert(context: Context?) {
            if (context == null)
                return

            // Posting to the main looper is needed because dialogs must be built and shown on the
            // UI thread.
            val handler = Handler(context.mainLooper);
            handler.post {
                logger?.info(javaClass.toString(), "popup gps alert")

                // A context that is not an Activity cannot host the dialog, so nothing is shown
                // for it.
                if (context is Activity) {
                    if (context.isFinishing) {
                        logger?.info(javaClass.toString(), "activity is finishing, popup is blocked")
                        return@post
                    }
                    val builder = AlertDialog.Builder(context)
                    builder.setCancelable(false)
                    builder.setTitle("Location services may be required")
                    builder.setMessage("Turn on device location and try to sync your tracker again.")
                    builder.setPositiveButton(android.R.string.yes) { _, _ -> }
                    val dialog = builder.create()
                    dialog.show()

                    // The button exists only after show(), so it is coloured after the dialog is
                    // displayed.
                    val yesButton: Button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    yesButton.setTextColor(Color.parseColor("#4CB5AB"))
                }
            }
        }
    }
}
