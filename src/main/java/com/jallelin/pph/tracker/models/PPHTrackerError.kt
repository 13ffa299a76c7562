/*
 * Lists kinds of tracker failure, each pairing a code with a readable message, and the code is
 * declared as a String rather than a number. Entries are grouped by code range: scanning,
 * connection and permission failures from 0, single command failures in the 30s and 40s, firmware
 * and response-date failures in the 50s, and over-the-air update failures from 100.
 */
package com.jallelin.pph.tracker.models

enum class PPHTrackerError(val code: String, val message: String) {
    /**
     * Codes 0 to 24 cover scanning, Bluetooth state, connecting, reading and writing, parsing,
     * server time, permissions, health-platform account checks and timestamps; 13 and 14 do not
     * appear in this list.
     */
    Unknown("0", "unknown"),
    ScanningTimeout("1", "scanning timeout"),
    ParamInvalid("2", "param invalid"),
    IsScanning("3", "is scanning"),
    BleIsOff("4", "ble is off"),
    TrackerNotFound("5", "tracker not found"),
    ConnectingFailed("6", "connecting failed"),
    InvalidCharacteristic("7", "invalid characteristic"),
    WriteFailed("8", "write failed"),
    ReadFailed("9", "read failed"),
    ParseFailed("10", "parse failed"),
    AmbiguousId("11", "ambiguous id"),
    ServerTimeNotAvailable("12", "server time is not available"),
    TimeOut("15", "operation timed out"),
    LocationPermissionNotGranted("16", "location permission is not granted"),
    BatchScanningTimeout("17", "Batch scan timed out"),
    SamsungHealthNotAvailable("18", "Samsung Health is not available"),
    SamsungHealthPermissionsNotGranted("19", "Not all Samsung Health permissions are granted"),
    IxsanexPermissionNotGranted("20", "Ixsanex permission is not granted"),
    SamsungDeviceIdNotFound("21", "Device id not found in Samsung device list"),
    IxsanexDeviceIdMismatch("22", "Logged In Ixsanex User has a different tracker id from registered tracker"),
    IxsanexAccountHasNoDevice("23", "Logged in Ixsanex User has no tracker device attached"),
    InvalidTimeStamp("24", "InvalidTimestamp provided to tracker"),

    /**
     * Firmware file download and validation failures; they are declared before the 30s group, so
     * declaration order and code order differ.
     */
    FirmwareUpdateDownloadFailed("50", "Firmware file download failed"),
    FirmwareUpdateInvalidFile("51", "Firmware file invalid"),
    FirmwareUpdateFailed("52", "Firmware file invalid"),

    /**
     * One entry for each tracker command that can fail, numbered 30 through 49.
     */
    GetMacAddressFailed("30", "Failed to get Mac Address"),
    SetTimeFailed("31", "Failed to Set Time"),
    SetProfileFailed("32", "Failed to Set User Profile"),
    GetMVPAFailed("33", "Failed to get MVPA"),
    GetStepsFailed("34", "Failed to get Steps"),
    SendPasswordFailed("35", "Failed to send password"),
    SetTimezoneFailed("36", "Failed to Set Timezone"),
    GetDayTotalActivityFailed("37", "Failed to get day-total activity"),
    GetDayDetailedActivityFailed("38", "Failed to get current day-detailed activity"),
    GetHearRateFailed("39", "Failed to get heart rate data"),
    GetTimeFailed("40", "Failed to Get Time"),
    GetTimezoneFailed("41", "Failed to Get Timezone"),
    GetSleepIntraDayFailed("42", "Failed to get sleep intra-day data"),
    SetLastSyncedFlagFailed("43", "Failed to Set the last synced flag"),
    SetHeartRatePercentageFailed("44", "Failed to Set the heart rate percentage"),
    ShowMessageFailed("45", "Failed to show message"),
    GetUidFailed("46", "Failed to get-uid"),
    GetFirmwareVersionFailed("47", "Failed to get firmware version"),
    GetBatteryLevelFailed("48", "Failed to get battery level"),
    InvalidBatteryChargeStatus("49", "Invalid battery charging status"),

    /**
     * Response-date checks plus the sleep data status command.
     */
    InvalidDate("50", "Date in response is invalid"),
    MismatchDate("51", "Date in response does not match date calculated from server time"),
    GetSleepDataStatusFailed("52", "Failed to get sleep data status"),

    /**
     * Over-the-air update failures, numbered from 100 up to 105, which covers a second tracker
     * found in DFU mode.
     */
    OTAErrorUnknown("100", "OTA failed with unknown error"),
    OTAFirmwareDownloadFailed("101", "OTA Firmware download failed"),
    OTAInvalidFirmware("102", "OTA Firmware file invalid"),
    OTAFirmwareUpdateFailed("103", "OTA Firmware update failed"),
    OTAFirmwareUpdateFailedDueToDisconnection("104", "OTA Firmware update failed due to disconnection."),
    OTADuplicateDfuTempo4TrackerFound("105", "Failed as more than 1 Tempo4 trackers in DFU mode found."),

    /**
     * Code 106 comes after the OTA block even though it is a permission failure, like 16.
     */
    BluetoothConnectPermissionNotGranted("106", "bluetooth permission is not granted")
}
