package com.ixsanex.sdk.exception;

/**
 * Thrown by IxsanexManager.getInstance() before IxsanexManager.initialize has been called.
 */
public class UnInitializedExeception extends RuntimeException {
    public UnInitializedExeception() {
        super("IxsanexManager is not initialized, call IxsanexManager.initialize first");
    }
}
