// Stand-in for React Native (the host that loads this app's modules; its native core cannot run on the JVM).
package com.facebook.react.bridge;

/**
 * Settles a JS promise through two callbacks: resolve gets the value, reject gets a map with
 * "code" and "message". Only the first call counts.
 */
public class PromiseImpl implements Promise {
    private Callback resolve;
    private Callback reject;

    public PromiseImpl(Callback resolve, Callback reject) {
        this.resolve = resolve;
        this.reject = reject;
    }

    @Override
    public void resolve(Object value) {
        if (resolve != null) {
            resolve.invoke(value);
        }
        resolve = null;
        reject = null;
    }

    @Override
    public void reject(String code, String message) {
        reject(code, message, null);
    }

    @Override
    public void reject(String code, Throwable throwable) {
        reject(code, throwable.getMessage(), throwable);
    }

    @Override
    public void reject(Throwable throwable) {
        reject("EUNSPECIFIED", throwable.getMessage(), throwable);
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        if (reject != null) {
            WritableMap error = new WritableNativeMap();
            error.putString("code", code);
            error.putString("message", message);
            reject.invoke(error);
        }
        resolve = null;
        reject = null;
    }
}
