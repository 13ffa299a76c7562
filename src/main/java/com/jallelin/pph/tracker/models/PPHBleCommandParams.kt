/*
 * Empty open base class that each command's parameter type must extend.
 */
package com.jallelin.pph.tracker.models

open class PPHBleCommandParams()
