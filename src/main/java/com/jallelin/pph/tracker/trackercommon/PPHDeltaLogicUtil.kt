/*
 * A concrete class that takes every delta-logic method from PPHDeltaLogic's default bodies.
 */
package com.jallelin.pph.tracker.trackercommon

class PPHDeltaLogicUtil : PPHDeltaLogic
