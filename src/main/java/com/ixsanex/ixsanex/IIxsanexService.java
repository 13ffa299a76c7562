/*
 * asInterface turns a bound service's IBinder into an IIxsanexService: the object itself when the
 * binder is in this process, otherwise a Proxy. The Proxy writes each call into a Parcel under the
 * interface descriptor, sends it with transact and rethrows any exception the service reports.
 */
package com.ixsanex.ixsanex;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Ixsanex app's remote service (action com.ixsanex.ixsanex.RemoteService), the client half
 * that its AIDL compiler would write (asInterface and its proxy): the SDK asks it to release the
 * band (pauseNotification, answered through the callback) before scanning, and hands the band
 * back (resumeNotification) afterwards.
 */
public interface IIxsanexService extends IInterface {

    void pauseNotification(IIxsanexServiceCallback callback) throws RemoteException;

    void resumeNotification() throws RemoteException;

    abstract class Stub {
        private static final String DESCRIPTOR = "com.ixsanex.ixsanex.IIxsanexService";
        /**
         * Codes are positional, pause first and resume next; they must match the order the service
         * uses or calls reach the wrong method.
         */
        static final int TRANSACTION_pauseNotification = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_resumeNotification = IBinder.FIRST_CALL_TRANSACTION + 1;

        public static IIxsanexService asInterface(IBinder obj) {
            // A null binder, as when nothing is bound, yields null rather than a proxy.
            if (obj == null) {
                return null;
            }
            // Non-null only when the service object lives in this process, which avoids
            // marshalling.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IIxsanexService) {
                return (IIxsanexService) local;
            }
            return new Proxy(obj);
        }

        private static class Proxy implements IIxsanexService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void pauseNotification(IIxsanexServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback goes across as a null binder, so the service has nowhere to
                    // send its answer.
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 make this a blocking two-way call that waits for the service's
                    // reply.
                    remote.transact(TRANSACTION_pauseNotification, data, reply, 0);
                    // Rethrows here an exception the service wrote into the reply.
                    reply.readException();
                } finally {
                    // Both parcels return to the pool in finally, even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void resumeNotification() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_resumeNotification, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
