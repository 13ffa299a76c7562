// Stand-in for React Native (the host that loads this app's modules; its native core cannot run on the JVM).
package com.facebook.react.bridge;

/** A module that JS reaches by its name. */
public interface NativeModule {
    String getName();
}
