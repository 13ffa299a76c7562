// Stand-in for the Realsil (Realtek) OTA SDK (not served; a device: it plays the OTA target).
package com.realsil.sdk.core;

/** The SDK's log settings. */
public class RtkConfigure {
    final boolean debugEnabled;
    final boolean printLog;
    final String logTag;

    RtkConfigure(Builder builder) {
        debugEnabled = builder.debugEnabled;
        printLog = builder.printLog;
        logTag = builder.logTag;
    }

    public static class Builder {
        private boolean debugEnabled;
        private boolean printLog;
        private String logTag = "RtkCore";

        public Builder debugEnabled(boolean enabled) {
            debugEnabled = enabled;
            return this;
        }

        public Builder printLog(boolean print) {
            printLog = print;
            return this;
        }

        public Builder logTag(String tag) {
            logTag = tag;
            return this;
        }

        public RtkConfigure build() {
            return new RtkConfigure(this);
        }
    }
}
