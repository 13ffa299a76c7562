/*
 * Labels used in the permission manager's failure list, and default dialog texts used when no
 * custom alert text is set.
 */
package com.jallelin.pph.tracker.coreble

const val LocationPermission: String = "ACCESS_FINE_LOCATION"
const val BluetoothConnectPermission: String = "BLUETOOTH_CONNECT"

const val DefaultAllowAppPermissionAlertText = "H365+ will prompt for your app permissions to sync your tracker and fitness activity."
const val DefaultAllowLocationPermissionAlertText = "You will need to allow location services to sync your fitness activity and discover events."
