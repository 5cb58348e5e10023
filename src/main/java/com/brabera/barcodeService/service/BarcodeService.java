/*
 * Defines the calls a client makes on the barcode service: registering, unregistering, starting
 * and stopping a beam, and asking for readiness or for a session's error code and message. It also
 * holds the Binder code that carries these calls between processes. BarcodeServiceProxy writes the
 * interface token and arguments into a Parcel, sends a numbered transaction, and reads any
 * exception and result from the reply. BarcodeServiceStub.onTransact reads the same fields in the
 * same order, calls the abstract method and writes the reply. register hands over a
 * BarcodeListener binder for the service to report back through, and the session id it sends there
 * keys the other calls.
 */
package com.brabera.barcodeService.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BarcodeService extends IInterface {
    void register(String appId, boolean secure, BarcodeListener listener) throws RemoteException;

    void unregister(String sessionId) throws RemoteException;

    void startBeaming(String sessionId, byte[] data, MetaData productData,
                      long duration) throws RemoteException;

    void stopBeaming(String sessionId) throws RemoteException;

    boolean isReady() throws RemoteException;

    BraberaErrorCode getErrorCode(String sessionId) throws RemoteException;

    String getErrorMessage(String sessionId) throws RemoteException;

    public abstract static class BarcodeServiceStub extends Binder implements BarcodeService {

        /**
         * Used when the service runs in another process; every method here is a blocking two-way
         * transact.
         */
        private static class BarcodeServiceProxy implements BarcodeService {
            private IBinder remote;

            BarcodeServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void register(String appId, boolean secure, BarcodeListener listener)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);
                    data.writeInt(secure ? 1 : 0);
                    // The listener travels as a binder reference rather than as a copy, and a null
                    // listener is sent as a null binder.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);

                    remote.transact(REGISTER, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregister(String appId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(appId);

                    remote.transact(UNREGISTER, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void startBeaming(String sessionId, byte[] clearData, MetaData productData,
                                     long duration) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sessionId);
                    // writeByteArray also accepts null, which createByteArray on the stub side
                    // returns as null.
                    data.writeByteArray(clearData);
                    // MetaData uses the flag-then-fields encoding: a 1 followed by its three
                    // strings, or a lone 0 for null.
                    if (productData != null) {
                        data.writeInt(1);
                        productData.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // duration is written last, after the optional MetaData, and onTransact reads
                    // it from that position.
                    data.writeLong(duration);

                    remote.transact(START_BEAMING, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void stopBeaming(String sessionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sessionId);
                    remote.transact(STOP_BEAMING, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean isReady() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(IS_READY, data, reply, 0);
                    // readException must come before the result, because the stub writes the
                    // no-exception header ahead of the value.
                    reply.readException();
                    // The boolean travels as an int, and any nonzero value reads as true.
                    return (reply.readInt() != 0);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public BraberaErrorCode getErrorCode(String sessionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sessionId);
                    remote.transact(GET_ERROR_CODE, data, reply, 0);
                    reply.readException();


                    // A 0 flag yields null. Otherwise the ordinal is decoded, and an out-of-range
                    // ordinal becomes OTHER_ERROR.
                    return (reply.readInt() != 0) ?
                            BraberaErrorCode.CREATOR.createFromParcel(reply) : null;

                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getErrorMessage(String sessionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sessionId);
                    remote.transact(GET_ERROR_MESSAGE, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        // interface descriptor
        private static final String DESCRIPTOR = "com.brabera.barcodeService.service.BarcodeService";

        // transaction codes
        private static final int REGISTER = 1;
        /**
         * These constants serve both the proxy and onTransact, so a client and a service built
         * with different values would run the wrong methods.
         */
        private static final int UNREGISTER = 2;
        private static final int START_BEAMING = 3;
        private static final int STOP_BEAMING = 4;
        private static final int IS_READY = 5;
        private static final int GET_ERROR_CODE = 6;
        private static final int GET_ERROR_MESSAGE = 7;

        /**
         * Returns the service object itself when it lives in this process, a proxy otherwise, and
         * null for a null binder; BarcodeServiceClient uses this in onServiceConnected.
         */
        public static BarcodeService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return ((iin != null) && (iin instanceof BarcodeService)) ? (BarcodeService) iin :
                    new BarcodeServiceProxy(obj);
        }

        /**
         * Serves calls arriving from a proxy. Each case checks the token, reads the arguments in
         * the proxy's order, calls the method and writes the reply.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {

            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case REGISTER:
                    data.enforceInterface(DESCRIPTOR);
                    String appId = data.readString();
                    boolean secure = (data.readInt() != 0);
                    // The received binder becomes either the local listener or a proxy, so the
                    // service can call the client back through either one.
                    BarcodeListener listener =
                            BarcodeListener.BarcodeListenerStub.asInterface(data.readStrongBinder());
                    register(appId, secure, listener);
                    reply.writeNoException();
                    return true;

                case UNREGISTER:
                    data.enforceInterface(DESCRIPTOR);
                    appId = data.readString();
                    unregister(appId);
                    reply.writeNoException();
                    return true;

                case START_BEAMING:
                    data.enforceInterface(DESCRIPTOR);
                    String sessionId = data.readString();
                    // Returns null when the client sent a null array.
                    byte[] bytes = data.createByteArray();
                    MetaData productData = null;
                    if (data.readInt() != 0) {
                        productData = MetaData.CREATOR.createFromParcel(data);
                    }
                    long duration = data.readLong();
                    startBeaming(sessionId, bytes, productData, duration);
                    reply.writeNoException();
                    return true;

                case STOP_BEAMING:
                    data.enforceInterface(DESCRIPTOR);
                    sessionId = data.readString();
                    stopBeaming(sessionId);
                    reply.writeNoException();
                    return true;

                case IS_READY:
                    data.enforceInterface(DESCRIPTOR);
                    // The result is computed first and written after the no-exception header,
                    // matching the proxy's readException followed by readInt.
                    boolean isReady = isReady();
                    reply.writeNoException();
                    reply.writeInt(isReady ? 1 : 0);
                    return true;

                case GET_ERROR_CODE:
                    data.enforceInterface(DESCRIPTOR);

                    // A null code from the method is sent as a lone 0 and arrives at the proxy as
                    // null.
                    BraberaErrorCode errorCode = getErrorCode(data.readString());
                    reply.writeNoException();


                    if (errorCode != null) {
                        reply.writeInt(1);
                        // The flags argument has no effect: BraberaErrorCode.writeToParcel writes
                        // only the ordinal.
                        errorCode.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;

                case GET_ERROR_MESSAGE:
                    data.enforceInterface(DESCRIPTOR);
                    String message = getErrorMessage(data.readString());
                    reply.writeNoException();
                    // A null message is written as a null string, and the proxy reads it back as
                    // null.
                    reply.writeString(message);
                    return true;

                default:
                    // Unknown codes fall through to Binder's own handling, which returns false for
                    // codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
