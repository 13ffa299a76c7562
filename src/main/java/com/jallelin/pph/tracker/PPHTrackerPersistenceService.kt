/*
 * Persists a map from tracker name to identifier in SharedPreferences, as one JSON string stored
 * under a key that is also the preferences file name. Each save reads the whole map, adds or
 * replaces the entry for the device name, and writes the map back. A lookup deserializes the map
 * and builds a device from the matching entry. Deleting removes the whole map, not a single
 * device.
 */
package com.jallelin.pph.tracker

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class PPHTrackerPersistenceService(private val context: Context) : IPPHTrackerPersistenceService {

    companion object {
        private const val CONNECTED_TRACKERS = "CONNECTED_TRACKERS"
    }

    override fun queryDeviceByName(name: String): PPHTrackerDevice? {
        val trackers = getConnectedTrackers()
        val identifier: String? = trackers?.get(name)
        return if ( identifier != null ) PPHTrackerDevice(name, identifier) else null
    }

    override fun saveDevice(device: PPHTrackerDevice) {
        val devices = getConnectedTrackers()
        if ( devices == null ) {
            // The first save creates a map with a single entry.
            setConnectedTrackers(mapOf(Pair(device.name, device.identifier)))
        } else {
            val newDevices: MutableMap<String, String> = devices.toMutableMap()
            // An existing name is overwritten, so each name keeps at most one identifier.
            newDevices[device.name] = device.identifier
            setConnectedTrackers(newDevices)
        }
    }

    override fun deleteDevice() {
        val sharedPreferences = context.getSharedPreferences(CONNECTED_TRACKERS, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.remove(CONNECTED_TRACKERS)
        // apply writes to disk asynchronously, but reads in this process see the removal at once.
        editor.apply()
    }

    private fun getConnectedTrackers(): Map<String, String>? {
        val sharedPreferences = context.getSharedPreferences(CONNECTED_TRACKERS, Context.MODE_PRIVATE)
        // Null when nothing has been saved or after deleteDevice.
        val trackersDictString = sharedPreferences.getString(CONNECTED_TRACKERS, null)
        return if ( trackersDictString != null ) {
            // The TypeToken keeps the generic type, so Gson returns a Map<String, String>.
            val type: Type = object : TypeToken<Map<String, String>>() {}.type
            Gson().fromJson(trackersDictString, type)
        } else {
            null
        }
    }

    private fun setConnectedTrackers(trackers: Map<String, String>) {
        val sharedPreferences = context.getSharedPreferences(CONNECTED_TRACKERS, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        val type: Type = object : TypeToken<Map<String, String>>() {}.type
        val trackerJson = Gson().toJson(trackers, type)

        editor.putString(CONNECTED_TRACKERS, trackerJson)
        editor.apply()
    }
}
