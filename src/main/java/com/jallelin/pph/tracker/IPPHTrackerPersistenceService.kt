/*
 * Saves a tracker device, finds one by name or returns null, and deletes.
 */
package com.jallelin.pph.tracker

interface IPPHTrackerPersistenceService {
  fun saveDevice(device: PPHTrackerDevice)
  fun queryDeviceByName(name: String): PPHTrackerDevice?
  fun deleteDevice()
}
