// Stand-in for React Native (the host that loads this app's modules; its native core cannot run on the JVM).
package com.facebook.react;

/** The Application that owns the React host. */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
