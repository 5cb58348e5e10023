/*
 * Keeps one shared connection to the barcode beaming service and turns the beam requests of
 * registered clients into one active beam plus at most one queued request. Public methods must run
 * on the main thread. The service callback updates two state machines, connection and beaming,
 * under stateLock and then posts messages to a main-looper Handler, so every client notification
 * and every queue advance runs on the main thread. The service reports starts and stops by
 * campaign id; a premature stop triggers a delayed restart for the remaining time, and timeouts,
 * disconnects and errors tear state down through handleConnectionException.
 */
package com.brabera.beepngo.beaming;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.brabera.barcodeService.client.BarcodeServiceClient;
import com.brabera.barcodeService.client.BarcodeServiceException;
import com.brabera.barcodeService.client.BeamingCallback;
import com.brabera.barcodeService.service.MetaData;
import com.brabera.barcodeService.service.BraberaErrorCode;
import com.brabera.beepngo.device.DeviceManager;
import com.brabera.beepngo.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide singleton obtained through getInstance; the connection opens when the first client
 * registers and closes after an idle delay once the last client unregisters.
 */
public class BeamingServiceManager {
    private static final Logger logger = LoggerFactory.getLogger(BeamingServiceManager.class);

    /**
     * Shared by connectionState and beamingState; RESTARTING is only ever assigned to the beaming
     * state, while the connection state moves between STOPPED, STARTING and STARTED.
     */
    private static enum StateEnum {
        STOPPED, STOPPING, STARTING, STARTED, RESTARTING
    }

    /**
     * Every invocation of these callbacks in this class happens on the main thread, either
     * directly from a main-thread method or through the handler; beamToken is the value returned
     * by startBeaming.
     */
    public static interface BeamingClient {
        void onConnected(BeamingServiceManager mgr);

        void onBeamingStarted(BeamingServiceManager mgr, long beamToken);

        void onBeamingError(BeamingServiceManager mgr, long beamToken, Exception e);

        void onBeamingStopped(BeamingServiceManager mgr, long beamToken, boolean preempted);

        void onConnectionError(BeamingServiceManager mgr, Exception e);

        void onBeamingRestarting(BeamingServiceManager mgr, long beamToken);
    }

    /**
     * One beam request; the same object is used as the Handler message obj, so
     * removeMessages(what, info) cancels only the timeouts or restarts of that particular beam,
     * matched by identity.
     */
    private static class BeamingInfo {
        BeamingClient client;
        byte[] barCode;
        long requestedDurationMillis;
        /**
         * Accumulates across premature stops, so a restart asks the service only for
         * requestedDurationMillis minus this value.
         */
        long elapsedMillis = 0;
        long beamStartMillis;
        MetaData metaData;
        Exception error;
        long beamToken;
        /**
         * Reported to the client in onBeamingStopped; set when a newer startBeaming call displaces
         * this request.
         */
        boolean preempted;

        @Override
        public String toString() {
            return "BeamingInfoStruct:{" + "client:" + client + " token:" + beamToken + " e:"
                    + error + '}';
        }
    }

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static BeamingServiceManager instance = null;
    /**
     * Delay between the last client unregistering and the connection being dropped in
     * onIdleTimeout.
     */
    private static final long idleShutdownMillis = TimeUnit.SECONDS.toMillis(30);
    /**
     * How long a start or stop request may wait for the service callback before the matching
     * timeout handler runs.
     */
    private static final long responseTimeoutMillis = TimeUnit.SECONDS.toMillis(2);
    /**
     * Seeded with the wall-clock time and incremented once per startBeaming call, so tokens from
     * this instance are unique and increasing.
     */
    private long nextBeamToken = System.currentTimeMillis();

    private final Context context;
    private final BarcodeServiceClient barcodeService;
    /**
     * Modified only by main-thread methods; notifier loops iterate over a copy so callbacks may
     * register or unregister during iteration.
     */
    private final ArrayList<BeamingClient> clients;
    /**
     * startBeaming clears this list before adding, so it holds zero or one request; a request
     * waits here while another beam is active or the connection is not yet up.
     */
    private final ArrayList<BeamingInfo> beamQueue = new ArrayList<BeamingInfo>();
    private BeamingInfo currentBeam = null;
    private StateEnum connectionState = StateEnum.STOPPED;
    private StateEnum beamingState = StateEnum.STOPPED;
    /**
     * Guards connectionState, beamingState, currentBeam and beamQueue; it is reentrant, which lets
     * unregisterClient and onBeamingStartTimeout call lock-taking methods while already holding
     * it.
     */
    private final ReentrantLock stateLock;
    private final Handler handler;

    /**
     * Handler message codes; each must be distinct, and the ones carrying a BeamingInfo can be
     * cancelled per beam.
     */
    private static final int NOTIFY_CLIENTS_CONNECTED_MSG = 1;
    private static final int NOTIFY_CLIENTS_ERROR_MSG = 3;
    private static final int NOTIFY_BEAMING_STARTED_MSG = 4;
    private static final int NOTIFY_BEAMING_STOPPED_MSG = 5;
    private static final int IDLE_TIMEOUT_MSG = 6;
    private static final int START_NEXT_BEAM_MSG = 7;
    private static final int STOP_BEAMING_AFTER_START_MSG = 8;
    private static final int BEAM_START_TIMEOUT_MSG = 9;
    private static final int BEAM_STOP_TIMEOUT_MSG = 10;
    private static final int RESTART_BEAM_MSG = 11;
    private static final int NOTIFY_BEAMING_ERROR_MSG = 2;

    /**
     * The context is only used on the first call; later calls return the existing instance
     * regardless of the argument.
     */
    public static synchronized BeamingServiceManager getInstance(@NonNull Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (instance == null) {
            instance = new BeamingServiceManager(context);
        }
        return instance;
    }

    private BeamingServiceManager(Context context) {
        // make sure we hold on to a application context object to avoid
        // memory leak!
        this.context = context.getApplicationContext();
        this.stateLock = new ReentrantLock();
        this.clients = new ArrayList<BeamingClient>();

        // make sure we have a valid user id!
        String userId = UserManager.getInstance(this.context).getUserId();
        // An empty or null user id is replaced so BarcodeServiceClient is always created with a
        // non-empty id.
        if (TextUtils.isEmpty(userId)) {
            userId = "bsa_initializer_user";
        }

        // Bound to the main looper, so every case below runs on the main thread; the callback must
        // be able to use this handler, which is why it is created before the callback and the
        // service client.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case NOTIFY_BEAMING_STARTED_MSG:
                    BeamingInfo startedInfo = (BeamingInfo) msg.obj;
                    notifyBeamingStarted(startedInfo);
                    break;
                case NOTIFY_BEAMING_STOPPED_MSG:
                    BeamingInfo stoppedInfo = (BeamingInfo) msg.obj;
                    notifyBeamingStopped(stoppedInfo);
                    break;
                case NOTIFY_BEAMING_ERROR_MSG:
                    BeamingInfo errorInfo = (BeamingInfo) msg.obj;
                    notifyBeamingError(errorInfo);
                    break;
                case NOTIFY_CLIENTS_CONNECTED_MSG:
                    notifyClientsConnected();
                    break;
                case NOTIFY_CLIENTS_ERROR_MSG:
                    notifyClientsOnConnectionError((Exception) msg.obj);
                    break;
                case IDLE_TIMEOUT_MSG:
                    onIdleTimeout();
                    break;
                case START_NEXT_BEAM_MSG:
                    startNextBeamInQueue();
                    break;
                case STOP_BEAMING_AFTER_START_MSG:
                    BeamingInfo info = (BeamingInfo) msg.obj;
                    stopBeamingAfterStart(info);
                    break;
                case BEAM_START_TIMEOUT_MSG:
                    onBeamingStartTimeout((BeamingInfo) msg.obj);
                    break;
                case BEAM_STOP_TIMEOUT_MSG:
                    onBeamingStopTimeout((BeamingInfo) msg.obj);
                    break;
                case RESTART_BEAM_MSG:
                    restartBeam((BeamingInfo) msg.obj);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
                }
            }
        };

        // Receives service events; each method changes shared state only under stateLock and hands
        // client notifications and follow-up work to the handler instead of calling clients
        // directly.
        BeamingCallback callback = new BeamingCallback() {
            // Marks the connection up, records device capability flags, tells clients, and resumes
            // any beam that was queued while the connection was still starting.
            @Override
            public void onConnected() {
                logger.trace("::onServiceConnected from BarcodeServiceStub.");

                boolean hasQueuedBeam = false;
                stateLock.lock();
                try {
                    // Queue size is sampled under the same lock as the state change, so a request
                    // queued just before cannot be missed.
                    changeConnectionState(StateEnum.STARTED);
                    hasQueuedBeam = beamQueue.size() > 0;
                } finally {
                    stateLock.unlock();
                }

                DeviceManager deviceMgr = DeviceManager.getInstance(BeamingServiceManager.this.context);
                deviceMgr.setBsaInitialized(true);
                deviceMgr.setBsaRegistered(true);
                deviceMgr.setHardwareBsaCapable(true);
                deviceMgr.setBsaServiceInstalled(true);
                recordServiceVersion(deviceMgr);

                // since a connection has been made we need to notify all
                // clients waiting for callbacks.
                Message clientsConnectedMsg = handler.obtainMessage(NOTIFY_CLIENTS_CONNECTED_MSG);
                handler.sendMessage(clientsConnectedMsg);

                // If every client left while the connection was starting, an immediate idle
                // timeout is posted; onIdleTimeout rechecks that there are still no clients before
                // disconnecting.
                if (clients.size() == 0) {
                    handler.removeMessages(IDLE_TIMEOUT_MSG);
                    Message idleTimeoutMsg = handler.obtainMessage(IDLE_TIMEOUT_MSG);
                    handler.sendMessage(idleTimeoutMsg);
                }

                if (hasQueuedBeam) {
                    Message beamQueueMsg = handler.obtainMessage(START_NEXT_BEAM_MSG);
                    handler.sendMessage(beamQueueMsg);
                }
            }

            // Tears down state first, then updates device flags according to the error code so
            // later registerClient calls can refuse early.
            @Override
            public void onConnectionError(Exception e) {
                logger.debug("::onServiceConnectionException from BarcodeServiceStub. error:{}",
                        describeException(e));

                handleConnectionException(e);

                DeviceManager deviceMgr = DeviceManager.getInstance(BeamingServiceManager.this.context);
                deviceMgr.setBsaInitialized(false);
                recordServiceVersion(deviceMgr);

                // Only BarcodeServiceException carries a code; any other exception leaves the
                // registered, installed and capable flags unchanged.
                if (e instanceof BarcodeServiceException) {
                    BraberaErrorCode code = ((BarcodeServiceException) e).getCode();
                    if (code == BraberaErrorCode.SERVICE_NOT_COMPATIBLE
                            || code == BraberaErrorCode.SERVICE_NOT_INSTALLED) {
                        deviceMgr.setBsaRegistered(false);
                        deviceMgr.setBsaServiceInstalled(false);
                    } else if (code == BraberaErrorCode.OTHER_ERROR) {
                        deviceMgr.setBsaRegistered(true);
                    } else if (code == BraberaErrorCode.DEVICE_NOT_CAPABLE) {
                        // Once this flag is false, registerClient rejects every client immediately
                        // with DEVICE_NOT_CAPABLE.
                        deviceMgr.setHardwareBsaCapable(false);
                    }
                }
            }

            // A lost binding is treated like any connection failure: clients and pending beams
            // receive a BeamingServiceUnboundException.
            @Override
            public void onDisconnected() {
                logger.debug("::onServiceDisconnected from BarcodeServiceStub.");
                handleConnectionException(new BeamingServiceUnboundException());
            }

            // Ends the current beam with an error and advances the queue; the connection itself
            // stays up.
            @Override
            public void onBeamingError(Exception e) {
                logger.debug("::onBeamingError from BarcodeServiceStub. e:{}", describeException(e));

                boolean hasQueuedBeam = false;
                BeamingInfo stoppedInfo = null;

                stateLock.lock();
                try {
                    // Only the start timeout is cancelled; a pending stop timeout for the same
                    // beam does nothing later because onBeamingStopTimeout requires info ==
                    // currentBeam, which becomes null here.
                    handler.removeMessages(BEAM_START_TIMEOUT_MSG, currentBeam);

                    stoppedInfo = currentBeam;

                    changeBeamingState(StateEnum.STOPPED);
                    currentBeam = null;

                    hasQueuedBeam = beamQueue.size() > 0;
                } finally {
                    stateLock.unlock();
                }

                if (stoppedInfo != null) {
                    stoppedInfo.error = e;
                    Message stopMsg = handler.obtainMessage(NOTIFY_BEAMING_ERROR_MSG, stoppedInfo);
                    handler.sendMessage(stopMsg);
                }

                if (hasQueuedBeam) {
                    Message beamQueueMsg = handler.obtainMessage(START_NEXT_BEAM_MSG);
                    handler.sendMessage(beamQueueMsg);
                }
            }

            // Matches the report to the current beam by campaign id; reports for other ids are
            // ignored.
            @Override
            public void onBeamingStopped(String uniqueBeamId, long responseCode) {
                logger.debug("::onBeamingStopped from BarcodeServiceStub.");

                BeamingInfo stoppedInfo = null;
                BeamingInfo restartInfo = null;
                boolean hasQueuedBeam = false;
                stateLock.lock();
                try {
                    if (currentBeam != null
                            && TextUtils.equals(uniqueBeamId, currentBeam.metaData.campaignId)) {
                        // Adds the time since the last start to the running total. Example:
                        // requested 10000 ms, started at t, reported stopped at t+6000 gives
                        // elapsedMillis 6000.
                        currentBeam.elapsedMillis += System.currentTimeMillis()
                                - currentBeam.beamStartMillis;
                        // A stop while STARTED with more than 200 ms left counts as premature. In
                        // the example, 6000 + 200 < 10000, so the beam goes to RESTARTING. A stop
                        // requested by a client arrives in STOPPING and takes the else branch.
                        if (beamingState == StateEnum.STARTED
                                && (currentBeam.elapsedMillis + 200 < currentBeam.requestedDurationMillis)) {
                            logger.debug("::onBeamingStopped called pre-maturely. Will restart beaming.");
                            changeBeamingState(StateEnum.RESTARTING);
                            restartInfo = currentBeam;
                        } else {
                            // Cancels the timeout that stopBeaming or stopBeamingAfterStart
                            // scheduled, because the service has answered.
                            handler.removeMessages(BEAM_STOP_TIMEOUT_MSG, currentBeam);
                            stoppedInfo = currentBeam;

                            changeBeamingState(StateEnum.STOPPED);
                            currentBeam = null;

                            hasQueuedBeam = beamQueue.size() > 0;
                        }
                    }
                } finally {
                    stateLock.unlock();
                }

                if (stoppedInfo != null && stoppedInfo.client != null) {
                    Message stopMsg = handler.obtainMessage(NOTIFY_BEAMING_STOPPED_MSG, stoppedInfo);
                    handler.sendMessage(stopMsg);
                }

                // The restart is delayed 200 ms; while it waits, startBeaming may replace the beam
                // and stopBeaming may cancel it through removeMessages(RESTART_BEAM_MSG, info).
                if (restartInfo != null) {
                    Message restartMsg = handler.obtainMessage(RESTART_BEAM_MSG, restartInfo);
                    handler.sendMessageDelayed(restartMsg, 200);
                } else if (hasQueuedBeam) {
                    Message beamQueueMsg = handler.obtainMessage(START_NEXT_BEAM_MSG);
                    handler.sendMessage(beamQueueMsg);
                }
            }

            // Confirms a pending start; if a stop was requested while the start was outstanding,
            // the state is not STARTING and the beam is stopped right away instead of being
            // reported as started.
            @Override
            public void onBeamingStarted(String uniqueBeamId, long responseToken) {
                BeamingInfo startedInfo = null;
                boolean stopNow = false;

                logger.debug("::onBeamingStarted from BarcodeServiceStub.");

                stateLock.lock();
                try {
                    if (currentBeam != null
                            && TextUtils.equals(uniqueBeamId, currentBeam.metaData.campaignId)) {
                        // Restarts the clock that onBeamingStopped uses to add to elapsedMillis.
                        currentBeam.beamStartMillis = System.currentTimeMillis();

                        handler.removeMessages(BEAM_START_TIMEOUT_MSG, currentBeam);

                        if (beamingState == StateEnum.STARTING) {
                            startedInfo = currentBeam;
                        } else {
                            stopNow = true;
                        }

                        // Set to STARTED even when stopping, because stopBeamingAfterStart moves
                        // from any non-STOPPED state to STOPPING.
                        changeBeamingState(StateEnum.STARTED);
                    } else {
                        logger.debug("::onBeamingStarted beamingItemId:{} does not match current beaming info:{}",
                                uniqueBeamId, currentBeam);
                    }
                } finally {
                    stateLock.unlock();
                }

                if (stopNow) {
                    logger.debug("::onBeamingStarted Will stop current beaming:{}", currentBeam);
                    Message stopAfterStartMsg = handler.obtainMessage(STOP_BEAMING_AFTER_START_MSG,
                            currentBeam);
                    handler.sendMessage(stopAfterStartMsg);
                } else if (startedInfo != null) {
                    Message startMsg = handler.obtainMessage(NOTIFY_BEAMING_STARTED_MSG,
                            startedInfo);
                    handler.sendMessage(startMsg);
                }
            }
        };

        // Created last because the callback above must already exist when the client is
        // constructed.
        barcodeService = new BarcodeServiceClient(this.context, userId, true, callback);
    }

    /**
     * Stores the installed service package's versionName, or null when the package is not found.
     */
    private void recordServiceVersion(DeviceManager deviceMgr) {
        PackageManager mgr = context.getPackageManager();
        PackageInfo pkgInfo = null;
        try {
            pkgInfo = mgr.getPackageInfo("com.brabera.barcodeService",
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }

        String version = pkgInfo == null ? null : pkgInfo.versionName;
        deviceMgr.setBsaVersionInstalled(version);
    }

    /**
     * True only once the service callback has reported onConnected and no error or idle shutdown
     * has happened since.
     */
    public boolean isConnected() {
        stateLock.lock();
        try {
            return connectionState == StateEnum.STARTED;
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Reads the client list without the main-thread check.
     */
    public boolean isRegistered(BeamingClient client) {
        return clients.contains(client);
    }

    /**
     * Adds the client and starts the connection if needed; a duplicate registration is ignored and
     * produces no callback.
     */
    public void registerClient(@NonNull BeamingClient client) {
        if (client == null) {
            throw new NullPointerException("client");
        }

        checkMainThread();

        DeviceManager deviceMgr = DeviceManager.getInstance(context);
        // A device already marked not capable gets an immediate onConnectionError and the client
        // is not added.
        if (!deviceMgr.isHardwareBsaCapable()) {
            logger.debug("::registerClient Device hardware is not BSA Capable. Skipping registration for client:{}"
                    + client);
            client.onConnectionError(this, new BarcodeServiceException(
                    BraberaErrorCode.DEVICE_NOT_CAPABLE));
        } else {
            if (!clients.contains(client)) {
                logger.trace("::registerClient client:{}", client);
                clients.add(client);

                boolean shouldConnect = false;
                boolean shouldNotifyClient = false;

                // Cancels a pending idle shutdown so the new client keeps the connection alive.
                handler.removeMessages(IDLE_TIMEOUT_MSG);

                // if the service might be trying to stop then synchronously
                // change back to starting!
                stateLock.lock();
                try {
                    // STOPPED opens a new connection; STOPPING is switched back to STARTING
                    // without reconnecting; STARTING needs nothing, because onConnected will
                    // notify all clients, including this one.
                    if (connectionState == StateEnum.STOPPED) {
                        changeConnectionState(StateEnum.STARTING);
                        shouldConnect = true;
                    } else if (connectionState == StateEnum.STOPPING) {
                        changeConnectionState(StateEnum.STARTING);
                    } else if (connectionState == StateEnum.STARTED) {
                        shouldNotifyClient = true;
                    }
                } finally {
                    stateLock.unlock();
                }

                // connect is called outside the lock, so a callback that takes stateLock cannot be
                // blocked by this method.
                if (shouldConnect) {
                    barcodeService.connect();
                }

                if (shouldNotifyClient) {
                    // service already started, notify client
                    client.onConnected(this);
                }
            }
        }
    }

    /**
     * Removes the client, drops its queued request, stops its active beam, and schedules an idle
     * shutdown when no clients remain.
     */
    public void unregisterClient(BeamingClient client) {
        checkMainThread();

        if (clients.remove(client)) {
            logger.trace("::unregisterClient client{}", client);
            // see if the client has currently requested a beam! If so then
            // stop beaming
            stateLock.lock();
            try {
                // Iterating backwards keeps removal by index from skipping the element that shifts
                // into the removed slot.
                for (int i = beamQueue.size() - 1; i >= 0; i--) {
                    BeamingInfo info = beamQueue.get(i);
                    if (info.client == client) {
                        logger.debug("::unregisterClient Removing beam request from queue:{}", info);
                        beamQueue.remove(i);
                    }
                }

                if (currentBeam != null && currentBeam.client == client) {
                    logger.debug("::unregisterClient Client is currently beaming! BeamingInfo:{}",
                            currentBeam);
                    // Called while stateLock is held, which works because the lock is reentrant.
                    stopBeaming(client, currentBeam.beamToken);
                }
            } finally {
                stateLock.unlock();
            }

            // The idle timeout fires 30 seconds later and disconnects only if no client has
            // registered by then.
            if (clients.size() == 0) {
                Message idleMsg = handler.obtainMessage(IDLE_TIMEOUT_MSG);
                handler.removeMessages(IDLE_TIMEOUT_MSG);
                handler.sendMessageDelayed(idleMsg, idleShutdownMillis);
            }
        }
    }

    /**
     * Returns a token identifying the request. The request starts at once when the service is
     * idle; otherwise it replaces any queued request and preempts the current beam, and it starts
     * when that beam's stop is reported.
     */
    public long startBeaming(@NonNull BeamingClient client, @NonNull byte[] barCode,
            @NonNull MetaData metaData, long durationMillis) {
        if (client == null) {
            throw new NullPointerException("client");
        }

        if (barCode == null) {
            throw new NullPointerException("barCode");
        }

        if (metaData == null) {
            throw new NullPointerException("metaData");
        }

        checkMainThread();

        if (!clients.contains(client)) {
            throw new IllegalStateException("Client: " + client + " is not registered.");
        }

        BeamingInfo info = new BeamingInfo();
        info.client = client;
        info.barCode = barCode;
        info.metaData = metaData;
        info.beamToken = nextBeamToken++;
        info.requestedDurationMillis = durationMillis;

        boolean startBeaming = false;
        BeamingInfo stoppedInfo = null;
        BeamingInfo preemptedInfo = null;

        stateLock.lock();
        try {
            // Idle means connected, an empty queue, and either no beam or a beam waiting to
            // restart; the restarting beam is replaced and reported as stopped with preempted
            // true.
            if (connectionState == StateEnum.STARTED
                    && ((currentBeam == null && beamingState == StateEnum.STOPPED) || (currentBeam != null && beamingState == StateEnum.RESTARTING))
                    && (beamQueue.size() == 0)) {
                // The service is idle so we can start beaming with this new
                // request.
                stoppedInfo = currentBeam;
                if (stoppedInfo != null) {
                    stoppedInfo.preempted = true;
                }
                currentBeam = info;
                changeBeamingState(StateEnum.STARTING);
                startBeaming = true;
            } else {
                // currently beaming or wainting for our first beam to come over
                // Lets preempt all beams in the queue and replace them with
                // this current beaming request. We also prempt the target of
                // the beam as well!
                for (BeamingInfo oldInfo : beamQueue) {
                    logger.debug("::startBeaming Preempting previously queued beam: {}", oldInfo);
                    oldInfo.preempted = true;

                    Message stopMsg = handler.obtainMessage(NOTIFY_BEAMING_STOPPED_MSG, oldInfo);
                    handler.sendMessage(stopMsg);
                }

                beamQueue.clear();
                beamQueue.add(info);

                logger.debug("::startBeaming Queuing up Beam:{}", info);

                // The current beam is stopped after the lock is released; a beam already STOPPING
                // was stopped on the client's own request, so it is not marked preempted.
                preemptedInfo = currentBeam;
                if (preemptedInfo != null && beamingState != StateEnum.STOPPING) {
                    preemptedInfo.preempted = true;
                }
            }
        } finally {
            stateLock.unlock();
        }

        if (stoppedInfo != null) {
            // Cancels the delayed restart of the replaced beam so it cannot resurrect after being
            // reported stopped.
            handler.removeMessages(RESTART_BEAM_MSG, stoppedInfo);

            // when the service is restarting the current beam is stopped
            // so we need to notify the client!
            notifyBeamingStopped(stoppedInfo);
        }

        if (startBeaming) {
            try {
                logger.debug("::startBeaming Calling BarcodeServiceStub.startBeaming() Beam:{}", info);
                barcodeService.startBeaming(barCode, metaData, durationMillis);

                // The timeout is scheduled after the call; onBeamingStarted cancels it, otherwise
                // onBeamingStartTimeout shuts the connection down.
                Message timeoutMsg = handler.obtainMessage(BEAM_START_TIMEOUT_MSG, currentBeam);
                handler.sendMessageDelayed(timeoutMsg, responseTimeoutMillis);
            } catch (RemoteException e) {
                handleConnectionException(e);
                // Returns 0 instead of the token, but handleConnectionException has already posted
                // onBeamingError carrying the new request's token.
                return 0;
            }
        }

        if (preemptedInfo != null) {
            logger.debug("::startBeaming Preempting current beam: {} to start new beam: {}",
                    preemptedInfo, info);
            // Once the service reports that beam stopped, or its stop timeout fires, the queued
            // request is started.
            stopBeaming(preemptedInfo.client, preemptedInfo.beamToken);
        }

        return info.beamToken;
    }

    /**
     * Resumes a prematurely stopped beam for its remaining time, checking twice because the
     * onBeamingRestarting callback may stop or replace the beam in between.
     */
    private void restartBeam(BeamingInfo info) {
        BeamingClient client = null;
        stateLock.lock();
        try {

            // Skips the restart when the beam was replaced, stopped, or its client unregistered
            // during the 200 ms delay.
            if (currentBeam == info && info != null && beamingState == StateEnum.RESTARTING
                    && info.client != null && clients.contains(info.client)) {
                client = currentBeam.client;
            }
        } finally {
            stateLock.unlock();
        }

        if (client != null) {
            // first notification clients
            currentBeam.client.onBeamingRestarting(this, info.beamToken);

            stateLock.lock();
            boolean restart = false;
            try {
                // User may have request to stop beaming while the restart
                // callback is handled, so lets see if nothing has changed
                // (synchronously)
                if (currentBeam == info && beamingState == StateEnum.RESTARTING
                        && clients.contains(info.client)) {
                    logger.debug("::restartBeam Restarting current beam: {}", info);
                    changeBeamingState(StateEnum.STARTING);
                    restart = true;
                }
            } finally {
                stateLock.unlock();
            }

            if (restart) {
                try {
                    logger.debug("::restartBeaming Calling BarcodeServiceStub.startBeaming() Beam:{}",
                            currentBeam);
                    // Requests only the remaining time. Example: 10000 ms requested with 6000 ms
                    // elapsed asks the service for 4000 ms.
                    barcodeService.startBeaming(currentBeam.barCode, currentBeam.metaData,
                            currentBeam.requestedDurationMillis - currentBeam.elapsedMillis);
                    Message timeoutMsg = handler.obtainMessage(BEAM_START_TIMEOUT_MSG, currentBeam);
                    handler.sendMessageDelayed(timeoutMsg, responseTimeoutMillis);
                } catch (RemoteException e) {
                    handleConnectionException(e);
                }
            }
        }
    }

    /**
     * Returns true when the request was found in the queue and removed, or when no queued or
     * current request matches; returns false when it acted on the current beam, whatever its
     * state.
     */
    public boolean stopBeaming(@NonNull BeamingClient client, long beamToken) {
        if (client == null) {
            throw new NullPointerException("client");
        }

        checkMainThread();

        // lets see if the beam request is still in the queue!
        boolean startNextBeam = false;
        boolean stopBeaming = false;

        BeamingInfo stoppedInfo = null;

        stateLock.lock();
        try {
            for (int i = 0; i < beamQueue.size(); i++) {
                BeamingInfo info = beamQueue.get(i);
                if (info.client == client && info.beamToken == beamToken) {
                    logger.debug("::stopBeaming Beaming info found in queue. Simply removing. client:{} beamToken:{}",
                            client, beamToken);
                    // A queued request is dropped without an onBeamingStopped callback.
                    beamQueue.remove(i);
                    return true;
                }
            }

            if (currentBeam != null && currentBeam.client == client
                    && currentBeam.beamToken == beamToken) {
                // A beam waiting to restart is not running on the service, so it ends locally, its
                // delayed restart is cancelled and the queue advances.
                if (beamingState == StateEnum.RESTARTING) {
                    handler.removeMessages(RESTART_BEAM_MSG, currentBeam);
                    changeBeamingState(StateEnum.STOPPED);
                    stoppedInfo = currentBeam;
                    currentBeam = null;
                    startNextBeam = true;
                } else if (beamingState == StateEnum.STARTED) {
                    changeBeamingState(StateEnum.STOPPING);
                    stopBeaming = true;
                } else if (beamingState != StateEnum.STOPPED) {
                    changeBeamingState(StateEnum.STOPPING);
                }
            } else {
                logger.debug("::stopBeaming Beaming info does not match! Ignoring request. Current Beam:{} client:{} beamToken:{}",
                        currentBeam, client, beamToken);
                return true;
            }
        } finally {
            stateLock.unlock();
        }

        if (stopBeaming) {
            try {
                logger.debug("::stopBeaming Calling BarcodeServiceStub.stopBeaming() Beam:{}",
                        currentBeam);
                barcodeService.stopBeaming();

                Message timeoutMsg = handler.obtainMessage(BEAM_STOP_TIMEOUT_MSG, currentBeam);
                handler.sendMessageDelayed(timeoutMsg, responseTimeoutMillis);
            } catch (RemoteException e) {
                handleConnectionException(e);
            }
        }

        if (stoppedInfo != null) {
            Message stopMsg = handler.obtainMessage(NOTIFY_BEAMING_STOPPED_MSG, stoppedInfo);
            handler.sendMessage(stopMsg);
        }

        // Called directly rather than posted, since this method already runs on the main thread.
        if (startNextBeam) {
            startNextBeamInQueue();
        }

        return false;
    }

    /**
     * Resets both state machines, reports an error for the current beam and each queued request,
     * and notifies clients of the connection error once per loss. Everything is posted through the
     * handler, so it can run on any thread, with or without stateLock held.
     */
    private void handleConnectionException(Exception e) {
        boolean stopped = false;
        boolean stoppedCurrentBeam = false;

        logger.error("::handleConnectionException", e);

        stateLock.lock();
        try {
            // The stopped flag keeps clients from receiving a second connection-error notification
            // when the connection was already down.
            if (connectionState != StateEnum.STOPPED) {
                changeConnectionState(StateEnum.STOPPED);
                stopped = true;
            }

            if (beamingState != StateEnum.STOPPED) {
                changeBeamingState(StateEnum.STOPPED);
                stoppedCurrentBeam = true;
            }

            // The current beam gets an error only if beaming was still active; a beam in STOPPED
            // is cleared silently.
            if (stoppedCurrentBeam && currentBeam != null) {
                currentBeam.error = e;
                Message stopMsg = handler.obtainMessage(NOTIFY_BEAMING_ERROR_MSG, currentBeam);
                handler.sendMessage(stopMsg);
            }
            currentBeam = null;

            if (beamQueue.size() > 0) {
                for (BeamingInfo info : beamQueue) {
                    info.error = e;
                    Message stopMsg = handler.obtainMessage(NOTIFY_BEAMING_ERROR_MSG, info);
                    handler.sendMessage(stopMsg);
                }
                beamQueue.clear();
            }
        } finally {
            stateLock.unlock();
        }

        if (stopped) {
            Message errorMsg = handler.obtainMessage(NOTIFY_CLIENTS_ERROR_MSG, e);
            handler.sendMessage(errorMsg);
        }
    }

    private void checkMainThread() {
        // The handler runs on the main looper, so its thread is the main thread.
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            throw new IllegalStateException("This method must be called on the main thread.");
        }
    }

    private void notifyClientsConnected() {
        // Iterates over a copy so a client may register or unregister from inside onConnected.
        for (final BeamingClient client : new ArrayList<BeamingClient>(clients)) {
            logger.debug("::notifyClientsConnected client:{}", client);
            client.onConnected(this);
        }
    }

    /**
     * Sends the deferred stop for a beam whose start was confirmed after a stop had been
     * requested, only if that beam is still current.
     */
    private void stopBeamingAfterStart(BeamingInfo info) {
        logger.debug("::stopBeamingAfterStart beamingInfo:{}", info);
        boolean stopBeaming = false;
        stateLock.lock();
        try {
            if (beamingState != StateEnum.STOPPED && info == currentBeam && info != null) {
                stopBeaming = true;
                changeBeamingState(StateEnum.STOPPING);
            }
        } finally {
            stateLock.unlock();
        }

        if (stopBeaming) {
            try {
                barcodeService.stopBeaming();

                Message timeoutMsg = handler.obtainMessage(BEAM_STOP_TIMEOUT_MSG, currentBeam);
                handler.sendMessageDelayed(timeoutMsg, responseTimeoutMillis);
            } catch (RemoteException e) {
                logger.error("::stopBeamingAfterStart Failed to stop beaming.", e);
                handleConnectionException(e);
            }
        }
    }

    /**
     * Clients are called while stateLock is held; a client calling back into the manager on this
     * thread can still take the reentrant lock.
     */
    private void notifyClientsOnConnectionError(Exception e) {
        stateLock.lock();
        try {
            for (final BeamingClient client : new ArrayList<BeamingClient>(clients)) {
                logger.debug("::notifyClientsOnConnectionError client:{} error:{}", client, e);
                client.onConnectionError(this, e);
            }
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Formats an exception for the log and returns "null" for a null argument rather than
     * throwing.
     */
    private String describeException(Exception ex) {
        if (ex instanceof BarcodeServiceException) {
            final BarcodeServiceException barcodeServiceException = (BarcodeServiceException) ex;
            return "BarcodeServiceException error:" + barcodeServiceException.getCode()
                    + " redirectUrl:" + barcodeServiceException.getRedirectUrl() + " message:"
                    + barcodeServiceException.getMessage();
        } else if (ex != null) {
            return ex.toString();
        } else {
            return "null";
        }
    }

    private void notifyBeamingError(BeamingInfo info) {
        // Skips requests whose client unregistered between posting the message and handling it.
        if (info != null && clients.contains(info.client)) {
            logger.debug("::notifyBeamingError client:{} token:{} error:{}", info.client,
                    info.beamToken, info.error);
            info.client.onBeamingError(this, info.beamToken, info.error);
        }
    }

    /**
     * Same guard as notifyBeamingError, because the message was posted earlier and the client may
     * have unregistered since.
     */
    private void notifyBeamingStarted(BeamingInfo info) {
        if (info != null && clients.contains(info.client)) {
            logger.debug("::notifyBeamingStarted client:{} token:{}", info.client, info.beamToken);
            info.client.onBeamingStarted(this, info.beamToken);
        }
    }

    /**
     * Passes the preempted flag so the client can tell a displaced beam from one that ended
     * normally.
     */
    private void notifyBeamingStopped(BeamingInfo info) {
        if (info != null && clients.contains(info.client)) {
            logger.debug("::notifyBeamingStopped client:{} token:{}", info.client, info.beamToken);
            info.client.onBeamingStopped(this, info.beamToken, info.preempted);
        }
    }

    /**
     * Disconnects only if no client registered since the timeout was posted; state is cleared
     * without notifying anyone, since no clients remain.
     */
    private void onIdleTimeout() {
        if (clients.size() == 0) {
            boolean stopped = false;
            stateLock.lock();
            try {
                // Sampled before the state is forced to STOPPED, so disconnect is called only when
                // a connection was actually up or starting.
                stopped = connectionState != StateEnum.STOPPED;
                changeConnectionState(StateEnum.STOPPED);
                changeBeamingState(StateEnum.STOPPED);
                currentBeam = null;
                beamQueue.clear();
            } finally {
                stateLock.unlock();
            }

            if (stopped) {
                logger.trace("::onTimeout Calling BarcodeServiceStub::onStop");
                barcodeService.disconnect();
            }
        }
    }

    /**
     * Runs when the service never confirmed a start; if the beam is still current and not STARTED,
     * the whole connection is torn down and disconnected.
     */
    private void onBeamingStartTimeout(BeamingInfo info) {
        logger.error("::onBeamingTimeout Beam request timed out:{}", info);

        stateLock.lock();
        try {
            // Check if the beam info is still pending
            if (info != null && info == currentBeam && beamingState != StateEnum.STARTED) {
                // Must be read before handleConnectionException, which sets the connection state
                // to STOPPED.
                boolean stopped = connectionState != StateEnum.STOPPED;
                handleConnectionException(new BeamingTimeoutException(info));
                if (stopped) {
                    barcodeService.disconnect();
                }
            }
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Treats an unanswered stop as a finished beam: the client is told directly, since this
     * already runs on the main thread, and the queue advances.
     */
    private void onBeamingStopTimeout(BeamingInfo info) {
        logger.error("::onBeamingTimeout Beam request timed out:{}", info);

        stateLock.lock();
        try {
            // Check if the beam info is still pending
            if (info != null && info == currentBeam) {
                if (clients.contains(info.client)) {
                    info.client.onBeamingStopped(this, info.beamToken, false);
                }

                currentBeam = null;
                changeBeamingState(StateEnum.STOPPED);

                if (beamQueue.size() > 0) {
                    Message beamQueueMsg = handler.obtainMessage(START_NEXT_BEAM_MSG);
                    handler.sendMessage(beamQueueMsg);
                }
            }
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Every caller holds stateLock while changing the state.
     */
    private void changeConnectionState(StateEnum newState) {
        logger.trace("::changeConnectionState old:{} new:{}", connectionState, newState);
        connectionState = newState;
    }

    /**
     * Every caller holds stateLock while changing the state.
     */
    private void changeBeamingState(StateEnum newState) {
        logger.trace("::changeBeamingState old:{} new:{}", beamingState, newState);
        beamingState = newState;
    }


    /**
     * Promotes the queued request only when no beam is active and beaming is STOPPED, and asks for
     * its full requested duration, since nothing has elapsed yet.
     */
    private void startNextBeamInQueue() {
        boolean startBeaming = false;
        stateLock.lock();
        try {
            if (currentBeam == null && beamingState == StateEnum.STOPPED && beamQueue.size() > 0) {
                // we have a queued beam request right now so lets handle it
                currentBeam = beamQueue.remove(0);
                logger.debug("::startNextBeamInQueue Moving to next Beam request in queue: {}",
                        currentBeam);
                changeBeamingState(StateEnum.STARTING);
                startBeaming = true;
            }
        } finally {
            stateLock.unlock();
        }

        if (startBeaming) {
            try {
                logger.debug("::startNextBeamInQueue Calling BarcodeServiceStub.startBeaming()");
                barcodeService.startBeaming(currentBeam.barCode, currentBeam.metaData,
                        currentBeam.requestedDurationMillis);
                Message startMsg = handler.obtainMessage(BEAM_START_TIMEOUT_MSG, currentBeam);
                handler.sendMessageDelayed(startMsg, responseTimeoutMillis);
            } catch (RemoteException e) {
                handleConnectionException(e);
            }
        }
    }

    /**
     * Adds the two states and the current beam's toString to props, reading them under the lock so
     * they agree with each other.
     */
    public void dumpState(HashMap<String, Object> props) {
        checkMainThread();
        stateLock.lock();
        try {
            props.put("Beaming Svc Mgr Connection State", connectionState.toString());
            props.put("Beaming Svc Mgr Beaming State", beamingState.toString());
            props.put("Beaming Svc Mgr Current Beam", String.valueOf(currentBeam));
        } finally {
            stateLock.unlock();
        }
    }

    /**
     * Passed to handleConnectionException when the service binding is lost.
     */
    public static class BeamingServiceUnboundException extends Exception {
        private static final long serialVersionUID = -4348899760518178918L;

        BeamingServiceUnboundException() {
            super("Beaming Service was unexpectedly unbound. Shutting down.");
        }
    }

    /**
     * Raised by onBeamingStartTimeout when no start confirmation arrives within
     * responseTimeoutMillis.
     */
    public static class BeamingTimeoutException extends Exception {
        private static final long serialVersionUID = 3669060344727361718L;

        BeamingTimeoutException(BeamingInfo info) {
            super("Beaming service never responded to beaming request: " + info + ". Shutting down.");
        }
    }
}
