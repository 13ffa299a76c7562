package com.ixsanex.ixsanex;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The Ixsanex app's remote service (action com.ixsanex.ixsanex.RemoteService), as its AIDL
 * compiler would write it: the SDK asks it to release the band (pauseNotification, answered
 * through the callback) before scanning, and hands the band back (resumeNotification) afterwards.
 */
public interface IIxsanexService extends IInterface {

    void pauseNotification(IIxsanexServiceCallback callback) throws RemoteException;

    void resumeNotification() throws RemoteException;

    abstract class Stub extends Binder implements IIxsanexService {
        private static final String DESCRIPTOR = "com.ixsanex.ixsanex.IIxsanexService";
        static final int TRANSACTION_pauseNotification = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_resumeNotification = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IIxsanexService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IIxsanexService) {
                return (IIxsanexService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_pauseNotification:
                    data.enforceInterface(DESCRIPTOR);
                    pauseNotification(IIxsanexServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_resumeNotification:
                    data.enforceInterface(DESCRIPTOR);
                    resumeNotification();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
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
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(TRANSACTION_pauseNotification, data, reply, 0);
                    reply.readException();
                } finally {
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
