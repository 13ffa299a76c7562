// Stand-in for React Native (the host that loads this app's modules; its native core cannot run on the JVM).
package com.facebook.react.bridge;

/** A JS function handed to native code. */
public interface Callback {
    void invoke(Object... args);
}
