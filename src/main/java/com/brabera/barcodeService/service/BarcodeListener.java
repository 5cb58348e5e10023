/*
 * Defines the callback channel the barcode service uses to report beaming and connection events to
 * a client, together with the Binder code that carries those calls between processes. The proxy
 * packs each call into a Parcel, headed by the interface token and followed by the arguments, and
 * sends it with a numbered transaction. The stub's onTransact checks the token, reads the
 * arguments back in the same order and calls the matching abstract method. Transaction codes and
 * argument order must agree on both sides, and asInterface picks the local stub or a proxy
 * depending on where the binder lives.
 */
package com.brabera.barcodeService.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BarcodeListener extends IInterface {
    void onBeamingStopped(String beamUUID, long expiration) throws RemoteException;

    void onBeamingStarted(String beamUUID, long expiration) throws RemoteException;

    void onBeamingError(String message, BraberaErrorCode code) throws RemoteException;

    void onBarcodeServiceConnect(String sessionId) throws RemoteException;

    void onConnectionError(String message, BraberaErrorCode code) throws RemoteException;

    public abstract static class BarcodeListenerStub extends Binder implements BarcodeListener {


        /**
         * Used when the listener lives in another process; each method blocks until the remote
         * onTransact has returned.
         */
        private static class BarcodeListenerProxy implements BarcodeListener {
            private IBinder remote;

            BarcodeListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }


            @Override
            public void onBeamingStopped(String beamUUID, long expiration) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token lets enforceInterface on the receiving side reject a parcel meant
                    // for another interface.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(beamUUID);
                    data.writeLong(expiration);

                    // Flags 0 make this a two-way call, so readException can rethrow an exception
                    // that the remote side wrote into the reply.
                    remote.transact(ON_BEAMING_STOPPED, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels come from a shared pool and are returned in finally, even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onBeamingStarted(String beamUUID, long expiration) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(beamUUID);
                    data.writeLong(expiration);

                    remote.transact(ON_BEAMING_STARTED, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onBeamingError(String message, BraberaErrorCode code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(message);
                    // A nullable code is sent as a 1 followed by its ordinal, or as a lone 0 for
                    // null. For example, BEAM_IN_PROGRESS travels as the ints 1 and 9, and
                    // onTransact reads the flag before decoding.
                    if (code != null) {
                        data.writeInt(1);
                        code.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    remote.transact(ON_BEAMING_ERROR, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onBarcodeServiceConnect(String sessionId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(sessionId);

                    remote.transact(ON_BARCODE_SERVICE_CONNECT, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onConnectionError(String message, BraberaErrorCode code)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(message);
                    // Uses the same nullable encoding as onBeamingError, so a null code reaches
                    // the receiver as null.
                    if (code != null) {
                        data.writeInt(1);
                        code.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    remote.transact(ON_BARCODE_SERVICE_CONNECTION_ERROR, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        // interface descriptor
        private static final String DESCRIPTOR = "com.brabera.barcodeService.service.BarcodeListener";

        // transaction codes
        private static final int ON_BEAMING_STOPPED = 1;
        /**
         * These codes must match the cases in onTransact; they start at 1, which equals
         * Binder.FIRST_CALL_TRANSACTION.
         */
        private static final int ON_BEAMING_STARTED = 2;
        private static final int ON_BEAMING_ERROR = 3;
        private static final int ON_BARCODE_SERVICE_CONNECT = 4;
        private static final int ON_BARCODE_SERVICE_CONNECTION_ERROR = 5;


        /**
         * attachInterface records this object under the descriptor, so that queryLocalInterface in
         * asInterface finds it within the same process.
         */
        public BarcodeListenerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static BarcodeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Within one process the stub itself is returned and calls are direct; otherwise a
            // proxy wraps the binder. A null binder yields null.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return ((iin != null) && (iin instanceof BarcodeListener)) ? (BarcodeListener) iin :
                    new BarcodeListener.BarcodeListenerStub.BarcodeListenerProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs calls sent by a proxy in another process. The reads must mirror the proxy's writes
         * exactly, or every later field is read from the wrong position.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {

            switch (code) {
                // Answers the system's descriptor query, which carries no interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case ON_BEAMING_STOPPED:
                    data.enforceInterface(DESCRIPTOR);
                    String beamUUID = data.readString();
                    long expiration = data.readLong();
                    onBeamingStopped(beamUUID, expiration);
                    reply.writeNoException();
                    return true;

                case ON_BEAMING_STARTED:
                    data.enforceInterface(DESCRIPTOR);
                    beamUUID = data.readString();
                    expiration = data.readLong();
                    onBeamingStarted(beamUUID, expiration);
                    reply.writeNoException();
                    return true;

                case ON_BEAMING_ERROR:
                    data.enforceInterface(DESCRIPTOR);
                    String message = data.readString();
                    BraberaErrorCode errorCode = null;
                    // A 0 flag means the sender passed no code, so errorCode stays null.
                    if (data.readInt() != 0) {
                        // An ordinal past the end of the enum becomes OTHER_ERROR through
                        // BraberaErrorCode.fromOrdinal.
                        errorCode = BraberaErrorCode.CREATOR.createFromParcel(data);
                    }
                    onBeamingError(message, errorCode);
                    reply.writeNoException();
                    return true;

                case ON_BARCODE_SERVICE_CONNECT:
                    data.enforceInterface(DESCRIPTOR);
                    String sessionId = data.readString();
                    onBarcodeServiceConnect(sessionId);
                    reply.writeNoException();
                    return true;

                case ON_BARCODE_SERVICE_CONNECTION_ERROR:
                    data.enforceInterface(DESCRIPTOR);
                    message = data.readString();
                    errorCode = null;
                    if (data.readInt() != 0) {
                        errorCode = BraberaErrorCode.CREATOR.createFromParcel(data);
                    }
                    onConnectionError(message, errorCode);
                    reply.writeNoException();
                    return true;

                default:
                    // Unknown codes go to Binder's own handling, which covers system transactions
                    // and otherwise returns false.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
