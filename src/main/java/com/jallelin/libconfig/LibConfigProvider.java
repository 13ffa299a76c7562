package com.jallelin.libconfig;

import java.util.Map;

/**
 * Gives the library configuration that RNH365LibConfig hands to JavaScript as its constants.
 */
public interface LibConfigProvider {
    Map<String, Object> getConstants();
}
