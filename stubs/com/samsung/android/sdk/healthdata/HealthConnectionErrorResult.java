// Stand-in for the Samsung Health SDK and the Samsung Health app behind it (a host): the data store answers from records the run gives it.
package com.samsung.android.sdk.healthdata;

/** Why connecting to the data store failed. */
public class HealthConnectionErrorResult {
    public static final int PLATFORM_NOT_INSTALLED = 2;

    private final int errorCode;

    HealthConnectionErrorResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
