/*
 * Builds a tracker configuration from a string map. The constructor logs the input with the
 * password masked, reads the required keys and throws if any is missing, lays optional numeric and
 * flag values over defaults, then logs the parsed result. Properties can be read from outside but
 * are set only inside the constructor, so an instance stays as it was parsed. Timestamps go
 * through parseTime, which tries two zone formats in turn, and operationTimeout is worked out on
 * each read from timeout minus the fixed setupTimeout.
 */
package com.jallelin.pph.tracker.models

import com.jallelin.pph.tracker.PPHLoggable
import com.jallelin.pph.tracker.getLogger
import com.jallelin.pph.tracker.utils.dateFormatter
import com.jallelin.pph.tracker.utils.format
import com.jallelin.pph.tracker.utils.maskSensitiveString
import java.text.ParseException
import java.util.Date

class PPHTrackerConfiguration(parameters: Map<String, String>) : PPHLoggable {

    var gender: PPHGender = PPHGender.Female
        private set
    var age: Int = 30
        private set
    var height: Int = 170
        private set
    var weight: Int = 60
        private set
    var isLastSleepSyncComplete = true
        private set
    /**
     * Milliseconds; the default is 30 seconds, and only a timeoutInSeconds parameter of at least
     * 30 replaces it.
     */
    var timeout = 30000L
        private set
    /**
     * Fixed at 15 seconds and subtracted from timeout to give operationTimeout.
     */
    val setupTimeout = 15000L
    var type: String
        private set
    var lastSyncedAt: Date
        private set
    var registeredAt: Date
        private set
    var deviceName: String
        private set
    var deviceModel: String
        private set
    var serverTimeUrl: String
        private set
    var password: String
        private set
    var uuid: String
        private set
    var sleepStatusCommandToggle = false
        private set

    init {
        // The password is masked before the raw parameters are logged
        val rawParameters = parameters.toMutableMap()
        rawParameters["password"] = maskSensitiveString(parameters["password"] ?: "")
        getLogger()?.info("", "Raw tracker-configuration params: $rawParameters")

        // The required keys (type, registeredAt, name, model, serverTimeUrl, password, uuid) throw
        // a bare Exception when absent, which aborts construction.
        this.type = parameters["type"] ?: throw Exception()

        // This fallback is kept when lastSyncedAt is absent, blank or fails to parse.
        lastSyncedAt = parseTime("2019-12-01T16:00:00+00:00") ?: throw NullPointerException()
        val lastSyncedAt = parameters["lastSyncedAt"]
        if (!lastSyncedAt.isNullOrBlank()) {
            try {
                this.lastSyncedAt = parseTime(lastSyncedAt) ?: run {
                    logError("parse lastSyncedAt failed")
                    this.lastSyncedAt
                }
            } catch (e: ParseException) {
                logError("parse lastSyncedAt failed")
            }
        }

        this.registeredAt = parseTime(parameters["registeredAt"] ?: throw Exception()) ?: throw Exception()
        this.deviceName = parameters["name"] ?: throw Exception()
        this.deviceModel = parameters["model"] ?: throw Exception()

        // A non-numeric value makes toInt throw NumberFormatException, which escapes the
        // constructor.
        parameters["age"]?.let { this.age = it.toInt() }
        parameters["height"]?.let { this.height = it.toInt() }
        parameters["weight"]?.let { this.weight = it.toInt() }
        // A code that fromInt does not map leaves the Female default in place.
        parameters["gender"]?.let { PPHGender.fromInt(it.toInt())?.let { this.gender = it } }
        parameters["timeoutInSeconds"]?.let {
            val timeoutInSeconds = it.toLong()
            // For example, "45" gives 45000 ms and an operationTimeout of 30000 ms, while "20"
            // throws, and so does a non-numeric value through toLong.
            if (timeoutInSeconds >= 30) {
                this.timeout = timeoutInSeconds * 1000
            } else {
                throw Exception()
            }
        }

        this.serverTimeUrl = parameters["serverTimeUrl"] ?: throw Exception()
        this.password = parameters["password"] ?: throw Exception()
        this.uuid = parameters["uuid"] ?: throw Exception()
        // Only "false", in any case, clears the flag; every other value keeps it true.
        parameters["isLastSleepSyncComplete"]?.let {
            if (it.equals("false", ignoreCase = true)) {
                this.isLastSleepSyncComplete = false
            }
        }
        // Only "true", in any case, sets the flag; every other value keeps it false.
        parameters["sleepStatusCommandToggle"]?.let {
            if (it.equals("true", ignoreCase = true)) {
                this.sleepStatusCommandToggle = true
            }
        }

        getLogger()?.info("", "Parsed tracker-configuration object: $this")
    }

    override fun toString(): String {
        // The output leaves out the password, which matters because the constructor logs this
        // string.
        val df = "yyyy-MM-dd'T'HH:mm:ssZ"
        return "PPHTrackerConfiguration(" +
                "type=$type," +
                "lastSyncedAt=${lastSyncedAt.format(df)}," +
                "registeredAt=${registeredAt.format(df)}," +
                "deviceName=$deviceName," +
                "deviceModel=$deviceModel," +
                "gender=$gender," +
                "age=$age," +
                "height=$height," +
                "weight=$weight," +
                "timeout=$timeout," +
                "setupTimeout=$setupTimeout," +
                "serverTimeUrl=$serverTimeUrl," +
                "uuid=$uuid," +
                "operationTimeout=$operationTimeout," +
                "isLastSleepSyncComplete=$isLastSleepSyncComplete," +
                "sleepStatusCommandToggle=$sleepStatusCommandToggle," +
                ")"
    }

    /**
     * Recomputed on each read; with the defaults it is 30000 - 15000 = 15000 ms.
     */
    val operationTimeout
        get() = timeout - setupTimeout

}

// Tries the RFC 822 zone format first, then falls back to the ISO 8601 zone format
fun parseTime(dateStr: String): Date {
    return try {
        dateFormatter("yyyy-MM-dd'T'HH:mm:ssZ").parse(dateStr)
    } catch (e: ParseException) {
        // If this pattern also fails, its ParseException propagates to the caller.
        dateFormatter("yyyy-MM-dd'T'HH:mm:ssX").parse(dateStr)
    }
}
