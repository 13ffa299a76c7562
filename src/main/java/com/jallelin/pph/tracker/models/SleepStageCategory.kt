/*
 * Translates a raw per-sample sleep value into a stage category. The meaning of each value depends
 * on the record's SleepType, and any value outside that type's known range falls back to UNKNOWN.
 */
package com.jallelin.pph.tracker.models

enum class SleepStageCategory {
    //normal condition:
    SAWAKE,
    LIGHT,
    REM,
    DEEP,

    //simple condition:
    CAWAKE,
    RESTLESS,
    ASLEEP,

    //unknown
    UNKNOWN,

    //IOB
    WEARING_NOT_SLEEPING,
    NOT_WEARING,
    SLEEP_TRACKING_DISABLED;

    companion object {
        /**
         * The same value means different things for each type. For example, 2 gives
         * SLEEP_TRACKING_DISABLED for NON_SLEEP or UNKNOWN, ASLEEP for CLASSIC and REM for STAGE,
         * and only STAGE accepts 3.
         */
        fun parse(sleepType: SleepType, sleepDataByte: Int): SleepStageCategory {
            return when (sleepType) {
                // An unrecognized SleepType is read with the same table as NON_SLEEP.
                SleepType.NON_SLEEP, SleepType.UNKNOWN -> {
                    when (sleepDataByte) {
                        0 -> NOT_WEARING
                        1 -> WEARING_NOT_SLEEPING
                        2 -> SLEEP_TRACKING_DISABLED
                        else -> UNKNOWN
                    }

                }
                SleepType.CLASSIC -> {
                    when (sleepDataByte) {
                        0 -> CAWAKE
                        1 -> RESTLESS
                        2 -> ASLEEP
                        else -> UNKNOWN
                    }
                }
                SleepType.STAGE -> {
                    when (sleepDataByte) {
                        0 -> SAWAKE
                        1 -> LIGHT
                        2 -> REM
                        3 -> DEEP
                        else -> UNKNOWN
                    }
                }

            }
        }
    }

}
