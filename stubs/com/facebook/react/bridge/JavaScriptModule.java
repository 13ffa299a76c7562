// Stand-in for React Native (the host that loads this app's modules; its native core cannot run on the JVM).
package com.facebook.react.bridge;

/** An interface whose calls are sent to JS. */
public interface JavaScriptModule {
}
