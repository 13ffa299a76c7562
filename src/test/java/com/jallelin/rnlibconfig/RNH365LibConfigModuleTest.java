/*
 * Checks that the RNH365LibConfig module, taken from the launched app by its JS name, returns from
 * getConstants an empty map when the LibConfigProvider in ServiceRegistry is null, and the
 * provider's map once one is registered.
 */
package com.jallelin.rnlibconfig;

import com.dradano.start.Js;
import com.facebook.react.bridge.BaseJavaModule;
import com.jallelin.libconfig.LibConfigProvider;
import com.jallelin.service.ServiceRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RNH365LibConfigModuleTest {
    @Test
    public void constantsComeFromTheRegisteredProviderOrAreEmpty() {
        Js js = new Js();
        js.launch(null);
        BaseJavaModule module = (BaseJavaModule) js.module("RNH365LibConfig");
        // The static registry is cleared first, in case an earlier test left a provider in it.
        ServiceRegistry.register(LibConfigProvider.class, null);
        assertEquals(Map.of(), module.getConstants());
        ServiceRegistry.register(LibConfigProvider.class, () -> Map.of("apiBaseUrl", "http://127.0.0.1:8080/"));
        assertEquals(Map.of("apiBaseUrl", "http://127.0.0.1:8080/"), module.getConstants());
        // The provider is reset to null because ServiceRegistry is static and would otherwise
        // carry this provider into later tests.
        ServiceRegistry.register(LibConfigProvider.class, null);
    }
}
