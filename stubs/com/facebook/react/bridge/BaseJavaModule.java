// Stand-in for React Native (the host that loads this app's modules; its native core cannot run on the JVM).
package com.facebook.react.bridge;

import java.util.Map;

/** A Java module; its constants are read once when JS loads it. */
public abstract class BaseJavaModule implements NativeModule {
    public Map<String, Object> getConstants() {
        return null;
    }
}
