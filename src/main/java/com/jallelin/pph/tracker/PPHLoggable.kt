package com.jallelin.pph.tracker

/**
 * Gives implementers info, error and warning logging through the shared top-level logger, tagged
 * with the runtime class name, and throws if logger is unset.
 */
interface PPHLoggable {
    fun logInfo(msg: String) {
        logger!!.info(javaClass.toString(), msg)
    }

    fun logError(msg: String) {
        logger!!.error(javaClass.toString(), msg)
    }

    fun logWarning(msg: String) {
        logger!!.warning(javaClass.toString(), msg)
    }
}
