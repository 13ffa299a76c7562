/*
 * Drives a BLE tracker over Android GATT: it connects, discovers characteristics into a store, and
 * runs commands by writing request chunks to one characteristic and collecting notification chunks
 * from another. Connecting runs from connectPeripheral through onConnectionStateChange to
 * onServicesDiscovered, which fills the store and reports the result. subscribe then needs that
 * store to turn on notifications. executeCommand holds a one-slot queue as a lock for the whole
 * command, installs its own notification listener, starts a timeout and chains the writes. The
 * callback fields are shared state that each call replaces, so only the latest write and listener
 * receive events.
 */
package com.jallelin.pph.tracker.coreblev2

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.coreble.PPHCharacteristicsStore
import com.jallelin.pph.tracker.models.PPHBleCommandParams
import com.jallelin.pph.tracker.models.PPHBleCommandResponse
import com.jallelin.pph.tracker.models.PPHBleCommandV3
import com.jallelin.pph.tracker.models.PPHTrackerError
import com.jallelin.pph.tracker.utils.toByteArray
import com.jallelin.pph.tracker.utils.toHexString
import com.jallelin.pph.tracker.utils.toMaskedHexString
import com.jallelin.pph.tracker.utils.toShortArray

import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Acts as its own BluetoothGattCallback, so every GATT event for the connection arrives in the
 * overrides below and goes to whichever callback field is set at that moment.
 */
class PPHBleGattTransceiver(
    private val context: Context,
    private val uuids: List<String>,
    val writeCharacteristicId: String,
    val notifyCharacteristicId: String
) : BluetoothGattCallback(), PPHLoggable {

    private var bluetoothGatt: BluetoothGatt? = null

    /**
     * Invoked on every connection failure, but cleared after the first success, so a later
     * disconnect reports nothing.
     */
    private var connectionCallback: ((PPHTrackerError?) -> Unit)? = null
    private var readCallback: ((PPHTrackerError?, ByteArray?) -> Unit)? = null
    /**
     * Replaced by each writeTo; onCharacteristicWrite invokes whichever one is set when the
     * acknowledgement arrives.
     */
    private var writeCallback: ((PPHTrackerError?, ByteArray?) -> Unit)? = null
    /**
     * Set by subscribe or listen; executeCommand swaps in its chunk collector and clears it again
     * on exit.
     */
    private var notifyCallback: ((ByteArray?) -> Unit)? = null

    /**
     * Capacity 1, so put blocks while one write still waits for its acknowledgement; the slot is
     * freed in onCharacteristicWrite or after a refused write.
     */
    private var deviceBusyMutex = ArrayBlockingQueue<String>(1)
    /**
     * Held from the start of executeCommand until its exit, so a second command's put blocks its
     * calling thread until the first one ends.
     */
    private var executeCommandMutex = ArrayBlockingQueue<String>(1)
    private var store = PPHCharacteristicsStore()
    /**
     * Standard Client Characteristic Configuration descriptor, written to make the peripheral
     * start sending notifications or indications.
     */
    private val notificationConfig = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    var device: BluetoothDevice? = null

    fun connectPeripheral(device: BluetoothDevice, complete: (PPHTrackerError?) -> Unit) {
        logInfo("Connecting to peripheral: (${device.name}/${device.address})")
        connectionCallback = complete
        // autoConnect is false and the result arrives asynchronously in onConnectionStateChange,
        // not from this call.
        bluetoothGatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE)
        this.device = device
    }


    fun disconnect() {
        logInfo("Disconnecting from device")
        // Clears the notify listener first, so no notification reaches a caller during teardown.
        unsubscribe(notifyCharacteristicId)
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
    }
    /**
     * Runs on a new thread because put may block until the previous write is acknowledged. On
     * success, complete is called later from onCharacteristicWrite.
     */
    internal fun writeTo(
        characteristicId: String,
        request: ShortArray,
        maskRequests: Boolean,
        complete: (PPHTrackerError?, ByteArray?) -> Unit) {
        Thread {
            val stringedRequest: String = if (maskRequests) request.toMaskedHexString() else request.toHexString()

            logInfo("Send (${request.size}): $stringedRequest, to characteristic: $writeCharacteristicId")

            val writeCharacteristic = store.writeCharacteristics[characteristicId]
            if (writeCharacteristic != null) {
                // Set before the write starts, so the acknowledgement finds this request's
                // callback.
                writeCallback = complete

                writeCharacteristic.value = request.toByteArray()
                writeCharacteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                // Released again in onCharacteristicWrite
                deviceBusyMutex.put("DEVICE-BUSY")

                val res = bluetoothGatt?.writeCharacteristic(writeCharacteristic)
                // A refused write, or no GATT at all, gets no acknowledgement, so the slot is
                // freed here.
                if (res != true) {
                    logError("Failed to write value to 1: ${writeCharacteristic.uuid} $res")
                    deviceBusyMutex.take()
                    complete(PPHTrackerError.WriteFailed, null)
                }
            } else {
                logError("Can not get writeCharacteristic:$characteristicId from store")
                writeCallback = null
                complete(PPHTrackerError.InvalidCharacteristic, null)
            }
        }.start()
    }

    /**
     * Sends the requests strictly one after another and gives callback the ordered results. After
     * the first error, the remaining steps pass the set on unchanged. Example: for A, B and C
     * where B fails, the set holds A and B, and C is never sent.
     */
    private fun writeRequestsTo(
        characteristicId: String,
        requests: List<ShortArray>,
        maskRequests: Boolean = false,
        callback: (LinkedHashSet<Triple<String, ShortArray?, PPHTrackerError?>>) -> Unit
    ) {
        val initial: ((LinkedHashSet<Triple<String, ShortArray?, PPHTrackerError?>>) -> Unit) -> Unit = { cb : (LinkedHashSet<Triple<String, ShortArray?, PPHTrackerError?>>) -> Unit ->
            cb(LinkedHashSet())
        }

        // Chains the writes so each request is sent after the previous one finished; stops at the first error
        val wrappedCallback = requests.fold(initial) { acc, request ->
            { wrappedCallback ->
                acc { resultsSet ->
                    val lastResult = resultsSet.lastOrNull()
                    // For the first request lastOrNull is null, so the write goes ahead.
                    if (lastResult?.third !== null) {
                        wrappedCallback(resultsSet)
                    } else {
                        writeTo(characteristicId, request, maskRequests) { error, data ->
                            resultsSet.add(Triple(request.toHexString(), data?.toShortArray(), error))
                            wrappedCallback(resultsSet)
                        }
                    }
                }
            }
        }

    // Nothing is sent until the folded chain is invoked here.
    wrappedCallback { results ->
            callback(results)
        }
    }


    /**
     * Needs the store filled by onServicesDiscovered and a live GATT. Every failure path clears
     * the listener and reports complete(null). On success, complete receives each later
     * notification value.
     */
    @SuppressLint("MissingPermission")
    fun subscribe(characteristicId: String, complete: (ByteArray?) -> Unit) {
        logInfo("Subscribing to characteristic: ($characteristicId)")
        val notifyCharacteristic = store.notifyCharacteristics[characteristicId]
        val gatt = bluetoothGatt
        if (notifyCharacteristic == null || gatt == null || !gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
            logError("Can not get notifyCharacteristic from store")
            notifyCallback = null
            complete(null)
        } else {
            val descriptor = notifyCharacteristic.getDescriptor(notificationConfig)
            if (descriptor == null) {
                logError("Can not get descriptor from notifyCharacteristic")
                notifyCallback = null
                complete(null)
            } else {
                // When a characteristic supports both, notification is chosen over indication.
                when {
                    (notifyCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 -> {
                        logInfo("Setting descriptor value: ENABLE_NOTIFICATION_VALUE")
                        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    }
                    (notifyCharacteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 -> {
                        logInfo("Setting descriptor value: ENABLE_INDICATION_VALUE")
                        descriptor.value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    }
                    else -> {
                        logError("Unknown notify characteristic properties")
                        notifyCallback = null
                        complete(null)
                        return
                    }
                }

                if (!gatt.writeDescriptor(descriptor)) {
                    logError("Failed to write to descriptor: $descriptor")
                    notifyCallback = null
                    complete(null)
                } else {
                    notifyCallback = complete
                    logInfo("Subscribing to notifications")
                }
            }
        }
    }

    /**
     * Only turns off local delivery; the descriptor is not rewritten. An unknown id leaves
     * notifyCallback untouched.
     */
    fun unsubscribe(characteristicId: String) {
        logInfo("Unsubscribe notification from characteristic: $characteristicId")
        store.notifyCharacteristics[characteristicId]?.let {
            notifyCallback = null
            bluetoothGatt?.setCharacteristicNotification(it, false)
        }
    }

    /**
     * Runs the same command again and again, adding results to one shared set keyed instanceKey-1,
     * instanceKey-2 and so on, until terminationCondition accepts. Each nested call's callback
     * just forwards the same set.
     */
    @SuppressLint("MissingPermission")
    fun <TParams: PPHBleCommandParams, TResponse: PPHBleCommandResponse> executeCommandRecursively(
        command: PPHBleCommandV3<TParams, TResponse>,
        terminationCondition: ((
            LinkedHashSet<Triple<String, TResponse?, PPHTrackerError?>>,
            TResponse?,
        ) -> Boolean),
        accResultSet: LinkedHashSet<Triple<String, TResponse?, PPHTrackerError?>> = LinkedHashSet(),
        executionIndex: Int = 1,
        callback: (LinkedHashSet<Triple<String, TResponse?, PPHTrackerError?>>) -> Unit
    ) {

        logInfo("Recursively executing command:(${command.name}) at NO.:$executionIndex")
        executeCommand(command) { data, error ->
            accResultSet.add(Triple("${command.instanceKey}-$executionIndex", data, error))
            // Caps the runs at 100. Run 100 adds its result, then 100 > 99 ends the loop even if
            // the condition never holds.
            val manualTerminate: Boolean = executionIndex > 99
            if (terminationCondition(accResultSet, data) || manualTerminate) {
                callback(accResultSet)
            } else {
                executeCommandRecursively(
                    command,
                    terminationCondition,
                    accResultSet,
                    executionIndex + 1
                ) {
                    callback(accResultSet)
                }
            }
        }
    }

    /**
     * Uses the same fold chain as writeRequestsTo, but each step is a whole command keyed by
     * instanceKey. Example: with shouldContinueOnError true, a failed first command still lets the
     * second run, and both results are returned.
     */
    fun executeCommands(
        commands: List<PPHBleCommandV3<out PPHBleCommandParams, out PPHBleCommandResponse>>,
        shouldContinueOnError: Boolean = false,
        callback: (LinkedHashSet<Triple<String, Any?, PPHTrackerError?>>) -> Unit
    ) {
        val initial: ((LinkedHashSet<Triple<String, Any?, PPHTrackerError?>>) -> Unit) -> Unit = { cb : (LinkedHashSet<Triple<String, Any?, PPHTrackerError?>>) -> Unit ->
            cb(LinkedHashSet())
        }

        // Chains the commands so they run one after another, collecting every result
        val wrappedCallback: ((LinkedHashSet<Triple<String, Any?, PPHTrackerError?>>) -> Unit) -> Unit =
            commands.fold(initial) { startWith, command ->
                { wrappedCallback ->
                    startWith { resultsSet ->
                        val lastResult = resultsSet.lastOrNull()
                        // By default, the first error stops the chain, and the set returns without
                        // the remaining commands.
                        if (lastResult?.third !== null && shouldContinueOnError == false) {
                            wrappedCallback(resultsSet)
                        } else {
                            executeCommand(command) { data, error ->
                                resultsSet.add(Triple("${command.instanceKey}", data, error))
                                wrappedCallback(resultsSet)
                            }
                        }
                    }
                }
            }

        wrappedCallback { results ->
                callback(results)
            }

    }

    /**
     * Blocks the calling thread at put until any earlier command has exited. The command ends on
     * the first of four events: a complete response, the timeout, a write error or an exception.
     */
    fun <TParams: PPHBleCommandParams, TResponse: PPHBleCommandResponse> executeCommand(
        targetCommand: PPHBleCommandV3<out TParams, TResponse>,
        callback: (TResponse?, PPHTrackerError?) -> Unit
    ) {
        logInfo("Start execute-command (${targetCommand.name}):")

        executeCommandMutex.put("LOCK-EXECUTE-COMMAND")
        // Each notification chunk is appended as one list element and the list is rebuilt, so the
        // timer thread reads a whole list.
        var receivedResponses: List<ShortArray> = emptyList<ShortArray>()
        val rawRequests = targetCommand.buildRequest()
        var theTimer: TimerTask? = null
        val commandTimer = Timer()
        val exited = AtomicBoolean(false)
        val commandTimeoutInSeconds = 25L

        // Releases the lock before the callback runs. A callback that starts the next command
        // would otherwise block forever on put. Only the first exit of a command counts: its
        // listener is removed, and a later chunk or the timeout does nothing.
        val exit: (TimerTask?, TResponse?, PPHTrackerError?) -> Unit =
        { theTimer: TimerTask?, data: TResponse?, error: PPHTrackerError? ->
            if (exited.compareAndSet(false, true)) {
                // Clearing the listener means chunks that arrive after exit are dropped. It also
                // removes any callback installed by subscribe.
                listen()
                executeCommandMutex.take()
                theTimer?.cancel();
                commandTimer.cancel()
                callback(data, error)
            }
        }

        try {
            // Replaces any subscribe callback, so during a command all notifications go only to
            // this collector.
            listen { data ->
                if (data === null) {
                    logError("Received nil/null response")
                } else {
                    val chunk = data.toShortArray()
                    receivedResponses = receivedResponses + chunk

                    // The command itself decides completeness from the requests it built and the
                    // chunks received so far.
                    if (targetCommand.responsesCompletelyReceived(rawRequests, receivedResponses)) {
                        val totalDataLength = receivedResponses.fold(0) { acc, chunk -> acc + chunk.count() }
                        logInfo("Finish execute-command (${targetCommand.name}): Responses completely received, response-count:${receivedResponses.size}, total-data-length:${totalDataLength}")
                        val parsedResponse = targetCommand.handleResponse(receivedResponses)
                        exit(theTimer, parsedResponse, parsedResponse.error)
                    }
                }
            }

            // Fires once. With no chunks it reports TimeOut. Otherwise it parses whatever partial
            // chunks arrived, which may still yield a usable response.
            val timerTask: TimerTask = object : TimerTask() {
                override fun run() {
                    if(receivedResponses.count()==0) {
                        logError("Received 0 responses within $commandTimeoutInSeconds seconds");
                        exit(this, null, PPHTrackerError.TimeOut)
                    }else {
                        val totalDataLength = receivedResponses.fold(0) { acc, chunk -> acc + chunk.count() }
                        logWarning("Finish execute-command (${targetCommand.name}): Resolve at timeout, response-count:${receivedResponses.size}, total-data-length:${totalDataLength}")
                        val parsedResponse = targetCommand.handleResponse(receivedResponses)
                        exit(this, parsedResponse, parsedResponse.error)
                    }
                }
            }

            // 1000 ms × 25 gives a 25000 ms deadline measured from before the first write.
            commandTimer.schedule(timerTask, 1000L * commandTimeoutInSeconds)
            theTimer = timerTask
            // A fully successful write chain does nothing here. The command then ends only on a
            // full response or the timeout.
            writeRequestsTo(writeCharacteristicId, rawRequests, targetCommand.shouldMaskRequests) { writeResults ->
                val writeErrors = writeResults.mapNotNull { it.third }
                if (!writeErrors.isEmpty()) {
                    logError("Write data to $writeCharacteristicId failed. Error: $writeErrors")
                    // The chain stops at its first error, so this list holds at most one error.
                    exit(theTimer, null, writeErrors.last())
                }


            }
            } catch(e: Exception) {
                // A setup exception still goes through handleResponse with whatever chunks were
                // collected, which is often none.
                logError("Error during execute command (${targetCommand.name}): $e")
                val parsedResponse = targetCommand.handleResponse(receivedResponses)
                exit(theTimer, parsedResponse, parsedResponse.error)
            }
    }

    /**
     * A failed status also disconnects before reporting. Once connectionCallback is cleared after
     * a successful connection, a later state change only logs.
     */
    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
        val deviceName = gatt?.device?.name ?: "no name"
        if (status != BluetoothGatt.GATT_SUCCESS) {
            logError("Failed to connect $deviceName: status is $status")
            bluetoothGatt?.disconnect()
            connectionCallback?.invoke(PPHTrackerError.ConnectingFailed)
        } else if (newState != BluetoothProfile.STATE_CONNECTED) {
            logError("Failed to connect $deviceName: newState is $newState")
            connectionCallback?.invoke(PPHTrackerError.ConnectingFailed)
        } else {
            logInfo("Connected: $deviceName")
            // Connection is not reported yet; onServicesDiscovered finishes the sequence.
            gatt?.discoverServices()
        }
    }

    @SuppressLint("MissingPermission")
    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            logError("Failed to discover services: status is $status")
            connectionCallback?.invoke(PPHTrackerError.ConnectingFailed)
        } else {
            logInfo("Discovered services: ${gatt?.services}")
            // Fills the write, read and notify maps that writeTo, subscribe and unsubscribe look
            // up by id.
            store.createCharacteristics(gatt?.services)
            logInfo("Discovered characteristics: for-write:${store.writeCharacteristics}, for-read:${store.readCharacteristics}, for-notify:${store.notifyCharacteristics}")
            connectionCallback?.invoke(null)
            // The connection is reported once; a later disconnect is not a failure to connect.
            connectionCallback = null
        }
    }

    /**
     * Frees the write slot before invoking the callback, so the next chained write's put does not
     * wait on this one.
     */
    override fun onCharacteristicWrite(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        deviceBusyMutex.take()
        if (status == BluetoothGatt.GATT_SUCCESS) {
            writeCallback?.invoke(null, characteristic?.value)
        } else {
            logError("Failed to write value to 2: ${characteristic?.uuid}, status: ${status}")
            writeCallback?.invoke(PPHTrackerError.WriteFailed, null)
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?,
        status: Int
    ) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            logInfo("Read value from: ${characteristic?.uuid}")
            readCallback?.invoke(null, characteristic?.value)
        } else {
            logError("Failed to read value from: ${characteristic?.uuid}: status is $status")
            readCallback?.invoke(PPHTrackerError.ReadFailed, null)
        }
    }

    /**
     * Called once per notification chunk; the raw value is passed on, or null if the
     * characteristic is null.
     */
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic?
    ) {
        val value = characteristic?.value
        logInfo("Received (${value?.size}): ${value?.toHexString()}")
        notifyCallback?.invoke(value)
    }

    /**
     * Calling this with no argument clears the listener, which is how executeCommand detaches on
     * exit.
     */
    private fun listen(newNotifyCallback: ((ByteArray?) -> Unit)? = null) {
        notifyCallback = newNotifyCallback
    }
}
