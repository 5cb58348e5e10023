/*
 * Connects an application to a separately installed barcode beaming service through Android
 * service binding, and passes the service's events on to an application-supplied BeamingCallback.
 * connect() checks the service package's version and a system service, then binds.
 * onServiceConnected wraps the binder and registers appId, secure and the listener. The service
 * replies through the listener with a session id, which is stored before onConnected fires.
 * startBeaming and stopBeaming send that id to the service and then ask it for an error code,
 * while service, bound and sessionId form the shared state that unbind() and onServiceDisconnected
 * clear.
 */
package com.brabera.barcodeService.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brabera.barcodeService.service.BarcodeListener;
import com.brabera.barcodeService.service.BarcodeService;
import com.brabera.barcodeService.service.MetaData;
import com.brabera.barcodeService.service.BraberaErrorCode;

/**
 * The entry point for applications to start and stop beaming sessions.
 *
 */
public class BarcodeServiceClient {
    private final Context context;
    private final String appId;
    private final boolean secure;
    private final BeamingCallback callback;
    /**
     * True from a successful bindService until unbind(); listener events are acted on only while
     * this is true and service is set.
     */
    private boolean bound;
    private BarcodeService service;
    /**
     * Assigned by the service through onBarcodeServiceConnect. It stays null until then and after
     * any disconnect, and it is sent with each session call.
     */
    private String sessionId;
    private static final String TAG = BarcodeServiceClient.class.getSimpleName();

    /**
     * Receives events from the service. When the service runs in another process, these calls
     * arrive through BarcodeListenerStub.onTransact.
     */
    private BarcodeListener listener = new BarcodeListener.BarcodeListenerStub() {
        @Override
        public void onBeamingStopped(String beamUUID, long expiration) throws RemoteException {
            Log.d(TAG,"BarcodeListener.onBeamingStopped");
            callback.onBeamingStopped(beamUUID, expiration);
        }

        @Override
        public void onBeamingStarted(String beamUUID, long expiration) throws RemoteException {
            Log.d(TAG,"BarcodeListener.onBeamingStarted");
            // A zero expiration is replaced by System.currentTimeMillis() at delivery; any other
            // value, such as 60000, is passed through unchanged.
            callback.onBeamingStarted(beamUUID, (expiration == 0) ? System.currentTimeMillis()
                    : expiration);
        }

        @Override
        public void onBeamingError(String message, BraberaErrorCode code) throws RemoteException {
            Log.d(TAG,"BarcodeListener.onBeamingError: " + "message=" + message + ", code="
                    + code);

            callback.onBeamingError(new BarcodeServiceException(message, code));
        }

        @Override
        public void onBarcodeServiceConnect(String sessionId) throws RemoteException {
            Log.d(TAG,"BarcodeListener.onBarcodeServiceConnect: id = " + sessionId);
			
			// The reply can arrive after disconnect() has cleared service and bound. In that case
			// the id is dropped and onConnected is not called.
			if ((service != null) && bound) {
                BarcodeServiceClient.this.sessionId = sessionId;
                BarcodeServiceClient.this.callback.onConnected();
            }
            else {
                Log.d(TAG,"BarcodeListener.onBarcodeServiceConnect: client has already disconnected");
            }

        }

        @Override
        public void onConnectionError(String message, BraberaErrorCode code) throws RemoteException {
            Log.d(TAG,"BarcodeListener.onBarcodeServiceConnectionError: " +
                    "message=" + message + ", code=" + code);

            if ((service != null) && bound) {
                callback.onConnectionError(new BarcodeServiceException(message, code));
                // After reporting, the client unbinds, which calls unregister with whatever
                // sessionId holds at that point.
                unbind();
            }
            else {
                Log.d(TAG,"BarcodeListener.onBarcodeServiceConnectionError: client has already disconnected");
            }
        }
    };

    /**
     * Hook for responding to the onServiceConnected and onServiceDisconnected methods
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            Log.d(TAG,"ServiceConnection.onServiceConnected: name=" + name
                    + ", binder=" + binder);
            try {
                // asInterface returns the local object when the service shares this process, and
                // otherwise a proxy that parcels each call.
                service = BarcodeService.BarcodeServiceStub.asInterface(binder);
                Log.d(TAG,"ServiceConnection.onServiceConnected: service=" + service);
                // register only asks for a session; the id comes back later through
                // listener.onBarcodeServiceConnect.
                service.register(appId, secure, listener);
            } catch (Exception e) {
                Log.w(TAG,"ServiceConnection.onServiceConnected: exception=" + e,e);

                // Any failure while wrapping or registering is reported as a connection error, and
                // the binding is released.
                callback.onConnectionError(e);
                unbind();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG,"ServiceConnection.onServiceDisconnected: name=" + name);

            // bound is left as it is, so a later disconnect() still calls unbindService for this
            // connection.
            service = null;
            sessionId = null;
            callback.onDisconnected();
        }
    };


    /**
     * To use the service, an application must create a new instance of BarcodeServiceClient.
     * @param context Android context
     * @param appId the appId issued for the application
     * @param secure indicates whether a beaming transaction is secure
     * @param callback user-defined callback to handle events occurred by the service
     *
     * @throws NullPointerException when any of the parameters is null.
     */
    public BarcodeServiceClient(Context context, String appId,
                                boolean secure, BeamingCallback callback) throws NullPointerException {
        if ((callback == null) || (appId == null) || (context == null)) {
            throw new NullPointerException();
        }

        this.context = context;
        this.appId = appId;
        this.secure = secure;
        this.callback = callback;

    }

    private void checkServiceError() throws RemoteException {
        // Runs right after each start or stop call. A code other than NO_ERROR goes to
        // onBeamingError together with the service's message for this session; NO_ERROR reports
        // nothing.
        BraberaErrorCode code = service.getErrorCode(sessionId);
        if (code != BraberaErrorCode.NO_ERROR) {
            callback.onBeamingError(new BarcodeServiceException(service.getErrorMessage(sessionId), code));
        }
    }


    /**
     * Connect to Barcode Service.
     * @throws SecurityException
     */
    public void connect() throws SecurityException {
        bind();
    }

    /**
     * Disconnect from the Barcode Service.
     */
    public void disconnect() {
        unbind();
    }

    /**
     * Start beaming data.
     * @param data Byte data to beam
     * @param productData Product meta data
     * @param duration Duration of the beaming session
     * @throws RemoteException
     */
    public void startBeaming(byte[] data, MetaData productData, long duration)
            throws RemoteException {
        Log.d(TAG,"startBeaming()");
        // Only service is checked. sessionId is set once onBarcodeServiceConnect has run, so a
        // call made before onConnected sends a null id. Without a service, the error goes to
        // onConnectionError instead of being thrown.
        if (service != null) {
            service.startBeaming(sessionId, data, productData, duration);
            checkServiceError();
        } else {
            callback.onConnectionError(new BarcodeServiceException(BraberaErrorCode.SERVICE_NOT_INITIALIZED));
        }
    }

    /**
     * Stop the beaming session.
     * @throws RemoteException
     */
    public void stopBeaming() throws RemoteException {
        Log.d(TAG,"stopBeaming()");
        if (service != null) {
            service.stopBeaming(sessionId);
            checkServiceError();
        } else {
            callback.onConnectionError(new BarcodeServiceException(BraberaErrorCode.SERVICE_NOT_INITIALIZED));
        }
    }

    private void bind() throws SecurityException {
        Log.d(TAG,"bind()");
        // All checks and the bind are skipped while service is set.
        if (service == null) {


            try {
                PackageInfo packageInfo =
                        context.getPackageManager().getPackageInfo("com.brabera.barcodeService", PackageManager.GET_META_DATA);

                Log.d(TAG, "bind: versionCode = " + packageInfo.versionCode
                        + ", versionName = " + packageInfo.versionName);

                // An installed package with a versionCode below 7 is rejected before binding. If
                // the package is not found, this check is skipped and binding is still tried.
                if (packageInfo.versionCode < 0x0007) {
                   callback.onConnectionError(new BarcodeServiceException("This application requires Acme Service Application with a minimum version of 1.06",
                           BraberaErrorCode.SERVICE_NOT_COMPATIBLE));
                   return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "" + e);
            }

            try {
                // A null result stops the connection with DEVICE_NOT_CAPABLE. An exception here is
                // only printed, and binding continues.
                Object barBeam = context.getSystemService("barbeam");

                if (barBeam == null) {
                    callback.onConnectionError(new BarcodeServiceException(null, BraberaErrorCode.DEVICE_NOT_CAPABLE));
                    return;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            Intent intent = new Intent("com.brabera.service.BarcodeService");
            // Naming the package makes the intent explicit, which bindService requires on current
            // Android versions.
            intent.setPackage("com.brabera.barcodeService");
            // BIND_AUTO_CREATE starts the service if needed. The result only says the bind was
            // accepted; onServiceConnected follows later.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

            Log.d(TAG,"bind(): " + bound);

            // A refused bind is reported as SERVICE_NOT_INSTALLED.
            if (!bound) {
                context.unbindService(connection);

                callback.onConnectionError(new BarcodeServiceException(BraberaErrorCode.SERVICE_NOT_INSTALLED));
            }
        }
    }


    private void unbind() {
        // Unregisters while service is still usable, then clears the session. A RemoteException
        // from a dead service is only printed, so unbinding still happens.
        if (service != null) {
            try {
                service.unregister(sessionId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            service = null;
            sessionId = null;
        }

        if (bound) {
            // bound is cleared first, so repeated unbind() calls do not call unbindService a
            // second time.
            bound = false;
            context.unbindService(connection);
        }
    }

}
