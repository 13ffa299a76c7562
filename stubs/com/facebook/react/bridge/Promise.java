// Stand-in for React Native (the host that loads this app's modules; its native core cannot run on the JVM).
package com.facebook.react.bridge;

/** The native side of a JS promise. */
public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, Throwable throwable);

    void reject(String code, String message, Throwable throwable);

    void reject(Throwable throwable);
}
