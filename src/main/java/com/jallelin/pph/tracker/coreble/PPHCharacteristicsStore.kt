/*
 * Sorts the characteristics of discovered GATT services into three maps by capability, each keyed
 * by the characteristic's UUID string. createCharacteristics fills the maps from the service list,
 * and callers then look up characteristics in the read, write or notify map. One characteristic
 * can land in several maps. The maps are never cleared, so repeated calls add to or overwrite
 * earlier entries.
 */
package com.jallelin.pph.tracker.coreble

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

import com.jallelin.pph.tracker.PPHLoggable

class PPHCharacteristicsStore : PPHLoggable {

    val readCharacteristics = mutableMapOf<String, BluetoothGattCharacteristic>()
    val writeCharacteristics = mutableMapOf<String, BluetoothGattCharacteristic>()
    val notifyCharacteristics = mutableMapOf<String, BluetoothGattCharacteristic>()

    /**
     * A null list adds nothing, and a UUID seen twice keeps the characteristic seen last.
     */
    fun createCharacteristics(services: List<BluetoothGattService>?) {
        services?.forEach { service ->
            logInfo("Service: ${service.uuid}")
            service.characteristics.forEach { characteristic ->
                if (isReadable(characteristic)) {
                    readCharacteristics[characteristic.uuid.toString()] = characteristic
                }
                if (isWritable(characteristic)) {
                    logInfo("Writable characteristic is : ${characteristic.uuid}")
                    writeCharacteristics[characteristic.uuid.toString()] = characteristic
                }
                if (isNotifiable(characteristic)) {
                    logInfo("Notifiable characteristic is : ${characteristic.uuid}")
                    notifyCharacteristics[characteristic.uuid.toString()] = characteristic
                }
            }
        }
    }

    private fun isWritable(characteristic: BluetoothGattCharacteristic): Boolean {
        // The two write flags are separate bits, so their sum works as a mask that matches either
        // kind of write.
        return characteristic.properties and
                (BluetoothGattCharacteristic.PROPERTY_WRITE + BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
    }

    private fun isReadable(characteristic: BluetoothGattCharacteristic): Boolean {
        return characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0
    }

    private fun isNotifiable(characteristic: BluetoothGattCharacteristic): Boolean {
        return characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0
    }

}
