/*
 * Manages one BLE GATT connection, using this object as the Android GATT callback.
 * connectPeripheral starts an LE connection. A successful state change triggers service discovery,
 * and onServicesDiscovered fills the PPHCharacteristicsStore and only then reports success.
 * Writes, reads and subscriptions look up characteristics in that store by id, so they complete
 * with an error or null until discovery has run. Each operation kind keeps its caller's completion
 * in one slot, which the matching Android callback invokes later. Starting a second read or write
 * before the first answers replaces the first completion.
 */
package com.jallelin.pph.tracker.coreble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.toHexString

import java.util.UUID

class PPHBluetoothGatt(
    private val context: Context,
    private val uuids: List<String>
) : BluetoothGattCallback(), PPHLoggable {

    /**
     * Assigned only after connectGatt has been called, so it names the device of the latest
     * connection attempt.
     */
    var device: BluetoothDevice? = null
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Empty until onServicesDiscovered fills it, which is why every lookup below can miss.
     */
    private var store = PPHCharacteristicsStore()
    private var connectionCallback: ((PPHTrackerError?) -> Unit)? = null
    /**
     * Shared by writeTo and writeToWithoutResponse. It is not cleared after being invoked, so
     * every later onCharacteristicWrite reaches it until a new write or a failed lookup replaces
     * it.
     */
    private var writeCallback: ((PPHTrackerError?, ByteArray?) -> Unit)? = null
    private var readCallback: ((PPHTrackerError?, ByteArray?) -> Unit)? = null
    /**
     * One slot for all subscriptions: onCharacteristicChanged hands it the value of whichever
     * characteristic changed.
     */
    private var notifyCallback: ((ByteArray?) -> Unit)? = null
    /**
     * The descriptor that subscribe writes to switch notification or indication on at the
     * peripheral.
     */
    private val notificationConfig = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    fun connectPeripheral(device: BluetoothDevice, complete: (PPHTrackerError?) -> Unit) {
        logInfo("Connecting to peripheral: ${device.name} | ${device.address}")

        connectionCallback = complete
        // autoConnect false asks for a direct connection attempt, and TRANSPORT_LE forces the LE
        // transport. Results arrive asynchronously in onConnectionStateChange.
        bluetoothGatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE)
        this.device = device
    }

    fun disconnect() {
        logInfo("Disconnecting peripheral")
        bluetoothGatt?.close()
    }

    fun writeTo(characteristicId: String, data: ByteArray, complete: (PPHTrackerError?, ByteArray?) -> Unit) {
        val writeCharacteristic = store.writeCharacteristics[characteristicId]

        if (writeCharacteristic == null) {
            logError("Can not get writeCharacteristic from store")
            // Clears the slot so a late onCharacteristicWrite from an earlier write does not reach
            // a stale completion.
            writeCallback = null
            complete(PPHTrackerError.InvalidCharacteristic, null)
            return
        }

        logInfo("Sending: ${data.toHexString()}, Length: ${data.toHexString().length}")

        // Stored before the request is queued so the asynchronous onCharacteristicWrite can find
        // it.
        writeCallback = complete
        writeCharacteristic.value = data
        writeCharacteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        // Returns false when the stack does not accept the request, and the completion is then
        // called at once with WriteFailed.
        val writeIsScheduled = bluetoothGatt?.writeCharacteristic(writeCharacteristic)

        if (writeIsScheduled == false) {
            logError("Failed to write value to: ${writeCharacteristic.uuid} $writeIsScheduled")
            complete(PPHTrackerError.WriteFailed, null)
        }

        logInfo("Write characteristic uuid : ${writeCharacteristic.uuid}")
    }

    fun writeToWithoutResponse(characteristicId: String, data: ByteArray, complete: (PPHTrackerError?, ByteArray?) -> Unit) {
        val writeCharacteristic = store.writeCharacteristics[characteristicId]

        if (writeCharacteristic == null) {
            logError("Can not get writeCharacteristic from store")
            writeCallback = null
            complete(PPHTrackerError.InvalidCharacteristic, null)
            return
        }
        
        logInfo("Writing without response to characteristic: ${writeCharacteristic.uuid}")

        // The completion is kept in the same slot as in writeTo, so the result is delivered
        // through onCharacteristicWrite here as well.
        writeCallback = complete

        writeCharacteristic.value = data
        writeCharacteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        val writeIsScheduled = bluetoothGatt?.writeCharacteristic(writeCharacteristic)

        if (writeIsScheduled == false) {
            logError("Failed to write without response value to: ${writeCharacteristic.uuid} $writeIsScheduled")
            complete(PPHTrackerError.WriteFailed, null)
        }
    }

    fun readFrom(characteristicId: String, complete: (PPHTrackerError?, ByteArray?) -> Unit) {
        val readCharacteristic = store.readCharacteristics[characteristicId]

        if (readCharacteristic == null) {
            logError("Can not get readCharacteristic from store")
            readCallback = null
            complete(PPHTrackerError.InvalidCharacteristic, null)
            return
        }

        logInfo("Reading from characteristic: ${readCharacteristic.uuid}")

        // Stored before queuing the read; onCharacteristicRead later passes the read bytes to it.
        readCallback = complete
        val readIsScheduled = bluetoothGatt?.readCharacteristic(readCharacteristic)

        if (readIsScheduled == false) {
            logError("Failed to read value from: ${readCharacteristic.uuid}")
            complete(PPHTrackerError.ReadFailed, null)
        }
    }

    fun subscribe(characteristicId: String, complete: (ByteArray?) -> Unit) {
        val notifyCharacteristic = store.notifyCharacteristics[characteristicId]

        // Enables local delivery of changes first. A missing characteristic or a false result both
        // yield false, and the subscribe then ends with complete(null).
        val isSuccess = notifyCharacteristic?.let { bluetoothGatt?.setCharacteristicNotification(it, true) } ?: false

        if (!isSuccess || notifyCharacteristic == null) {
            logError("Can not get notifyCharacteristic from store")
            notifyCallback = null
            complete(null)
            return
        }

        val descriptor = notifyCharacteristic.getDescriptor(notificationConfig)

        if (descriptor == null) {
            logError("Can not get descriptor from notifyCharacteristic")
            notifyCallback = null
            complete(null)
            return
        }

        // Notification takes precedence: a characteristic whose properties have both the notify
        // and indicate bits gets ENABLE_NOTIFICATION_VALUE.
        if (notifyCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
            logInfo("Setting descriptor value: ENABLE_NOTIFICATION_VALUE")
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        } else if (notifyCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) {
            logInfo("Setting descriptor value: ENABLE_INDICATION_VALUE")
            descriptor.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        } else {
            logError("Unknown notify characteristic properties")
            notifyCallback = null
            complete(null)
            return
        }

        val writeIsScheduled = bluetoothGatt?.writeDescriptor(descriptor) ?: false

        if (!writeIsScheduled) {
            logError("Failed to write to descriptor: $descriptor")
            notifyCallback = null
            complete(null)
            return
        }

        // Set only once the descriptor write has been queued, so every failed step above leaves no
        // subscriber. The descriptor write result itself is not observed.
        notifyCallback = complete
        logInfo("Subscribing to notifications")
    }

    fun unsubscribe(characteristicId: String) {
        logInfo("Unsubscribed from notifications")

        val notifyCharacteristic = store.notifyCharacteristics[characteristicId]

        if (notifyCharacteristic != null) {
            notifyCallback = null
            // Turns off local delivery only; the descriptor on the peripheral is not rewritten.
            bluetoothGatt?.setCharacteristicNotification(notifyCharacteristic, false)
        }
    }

    // ===================== BLE Callbacks =====================
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        val deviceName = gatt?.device?.name ?: "no name"

        // connectionCallback is cleared once the connection is reported, so a later state change
        // does not reach it.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            logError("Failed to connect $deviceName: status is $status")

            bluetoothGatt?.disconnect()
            connectionCallback?.invoke(PPHTrackerError.ConnectingFailed)
            return
        }

        // Before the connection is reported, a disconnect is a failure to connect.
        if (newState != BluetoothProfile.STATE_CONNECTED) {
            logError("Failed to connect $deviceName: newState is $newState")

            connectionCallback?.invoke(PPHTrackerError.ConnectingFailed)
            return
        }

        logInfo("Connected: $deviceName")
        // The connection is not reported yet; onServicesDiscovered reports it once the
        // characteristics are known.
        gatt?.discoverServices()
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            logError("Failed to discover services: status is $status")

            connectionCallback?.invoke(PPHTrackerError.ConnectingFailed)
            return
        }

        logInfo("Discovered services: ${gatt?.services}")
        // Rebuilds the lookup tables that writeTo, readFrom and subscribe depend on.
        store.createCharacteristics(gatt?.services)

        logInfo("Discovered characteristics: ${store.writeCharacteristics}, " + "${store.readCharacteristics}, ${store.notifyCharacteristics}")
        connectionCallback?.invoke(null)
        connectionCallback = null
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            logInfo("Wrote value to: ${characteristic?.uuid}")

            // Hands back the characteristic's current value as the second argument.
            writeCallback?.invoke(null, characteristic?.value)
        } else {
            logError("Failed to write value to: ${characteristic?.uuid}")
            logError("Failed to write status is $status")

            writeCallback?.invoke(PPHTrackerError.WriteFailed, null)
        }
    }

    override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            logInfo("Read value from: ${characteristic?.uuid}")

            readCallback?.invoke(null, characteristic?.value)
        } else {
            logError("Failed to read value from: ${characteristic?.uuid}: status is $status")

            readCallback?.invoke(PPHTrackerError.ReadFailed, null)
        }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
        // Called for each notification or indication; values arriving while no subscriber is set
        // are dropped.
        notifyCallback?.invoke(characteristic?.value)
    }
}
