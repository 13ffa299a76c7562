package com.jallelin.pph.tracker.trackertypes.tempo4.commands

import com.jallelin.pph.tracker.models.PPHBleCommandParams

/** Parameter class for [PPHTempo4GetMvpaDataCommand].
 * @property option: Command-option. Used by command to determine actions to perform.
 * @property index: Command-parameter, eg: dataset-index. */
internal class PPHTempo4GetMvpaDataCommandParams(
    val option: Int,
    val index: Int? = null
) : PPHBleCommandParams()
