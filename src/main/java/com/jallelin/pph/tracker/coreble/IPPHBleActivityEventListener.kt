/*
 * Receives an activity's result, passed on with its request and result codes.
 */
package com.jallelin.pph.tracker.coreble

import android.app.Activity
import android.content.Intent

interface IPPHBleActivityEventListener {
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?)
}
