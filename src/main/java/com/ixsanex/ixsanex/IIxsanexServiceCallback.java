/*
 * A Binder the SDK hands to pauseNotification: the remote service calls back through it, and
 * onTransact unpacks that call into onPausedNotificationCallback with the int result; a subclass
 * supplies that method.
 */
package com.ixsanex.ixsanex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The SDK's side of IIxsanexService, the Stub that the AIDL compiler would write: the Ixsanex app
 * answers pauseNotification here, result 0 meaning the band is released.
 */
public interface IIxsanexServiceCallback extends IInterface {

    void onPausedNotificationCallback(int result) throws RemoteException;

    abstract class Stub extends Binder implements IIxsanexServiceCallback {
        private static final String DESCRIPTOR = "com.ixsanex.ixsanex.IIxsanexServiceCallback";
        static final int TRANSACTION_onPausedNotificationCallback = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            // Registers this object under the descriptor so a same-process queryLocalInterface
            // finds it directly.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onPausedNotificationCallback) {
                // Throws SecurityException if the caller wrote a different interface token.
                data.enforceInterface(DESCRIPTOR);
                onPausedNotificationCallback(data.readInt());
                reply.writeNoException();
                return true;
            }
            // Any other code falls to Binder's default handling, which returns false for unknown
            // codes.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
