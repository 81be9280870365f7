/*
 * Binds to a separate Android service and exchanges Messenger messages with it to drive
 * fingerprint, iris, face, smart-card, MRZ and ePassport operations and template conversions.
 * Asynchronous calls store the caller's listener in a field and send a Message carrying a Bundle.
 * The reply arrives on the main-thread MessageHandler, and dispatchMessage routes it by its what
 * code to that listener. Sync calls send from a short-lived thread with replyTo set to a
 * WorkerThread handler, wait on a CountDownLatch up to a timeout, and return the volatile response
 * field the reply filled, or a FAIL default. initializeBiometrics must run first; until the
 * connection exists, one message waits in pendingMessage.
 */
package com.zalrafen.biometrics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.zalrafen.constants.ServiceConstants;
import com.zalrafen.database.BiometricDatabase;
import com.zalrafen.database.FaceRecord;
import com.zalrafen.database.FingerprintRecord;
import com.zalrafen.database.IrisRecord;
import com.zalrafen.face.AnalyzeFaceSyncResponse;
import com.zalrafen.face.CompareFaceSyncResponse;
import com.zalrafen.face.CreateFaceTemplateSyncResponse;
import com.zalrafen.face.DetectFaceSyncResponse;
import com.zalrafen.face.FaceEngine;
import com.zalrafen.icao.FingerInfo;
import com.zalrafen.icao.ICAODocumentData;
import com.zalrafen.icao.ICAOReadIntermediateCode;
import com.zalrafen.icao.ICAOUtils;
import com.util.FileUtils;
import com.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each instance keeps one listener field per kind of request, so a second request of the same kind
 * replaces the first listener, and a later reply for either request goes to the newer one. Service
 * replies carry the outcome in arg1 and, for close events, a reason in arg2. All other data
 * travels in the Message Bundle under string keys that this class and the service must spell the
 * same way.
 */
@SuppressLint("NewApi")
public class BiometricsManager implements Biometrics, FaceEngine, BiometricDatabase {

    /* ************************** Private fields ************************** */
    private static final String LOG_TAG = BiometricsManager.class.getName();

    /**
     * Message queue handler, handles call back/ response.
     */
    private final Handler handler = new MessageHandler(this);

    /**
     * Response messenger.
     */
    private final Messenger messenger = new Messenger(handler);

    /**
     * Biometric Service version.
     */
    private String serviceVersion = "???";

    /**
     * Biometric device unique identification number.
     */
    private String deviceId = "???";

    /**
     * Biometric device product name.
     */
    private String productName = "???";

    /**
     * Biometric Service card reader availability.
     */
    private boolean cardReaderPresent = false;

    /**
     * Biometric Service fingerprint reader availability.
     */
    private boolean fingerprintScannerPresent = false;

    /**
     * Biometric Service Iris scanner availability.
     */
    private boolean irisScannerPresent = false;

    /**
     * Biometric Service USB camera.
     */
    private boolean usbCameraPresent = true;

    /**
     * Biometric Service USB file access.
     */
    private boolean usbFileAccessPresent = false;

    /**
     * Biometric Service FMD matcher.
     */
    private boolean fmdMatcherPresent = false;

    /**
     * Biometric device NFC card reader support.
     */
    private boolean nfcCardPresent = false;

    /**
     * Biometric Service is bounded.
     */
    private boolean serviceBound = false;

    /**
     * Biometric Service MRZ reader availability.
     */
    private boolean mrzReaderPresent = false;

    /**
     * Biometric device family.
     */
    private DeviceFamily deviceFamily = DeviceFamily.InvalidDevice;

    /**
     * Biometric device type.
     */
    private DeviceType deviceType = DeviceType.InvalidDevice;

    /**
     * Biometric Service fingerprint scanner type.
     */
    private FingerprintScannerType fingerprintScannerType = FingerprintScannerType.NONE;

    /**
     * Application context reference.
     */
    private Context context;

    /**
     * Biometric Service messenger.
     */
    private Messenger serviceMessenger;

    /**
     * Pending Message object to be eventually handled by Biometric Service.
     */
    private Message pendingMessage = null;

    /**
     * Flag to indicate if service is lost.
     */
    private boolean serviceLost = false;

    /**
     * Interface for triggering card reader status callbacks.
     */
    private CardReaderStatusListener cardReaderListener;

    /**
     * Interface for preference related callbacks.
     */
    private PreferencesListener preferencesListener;

    /**
     * Interface for triggering ePassport command callbacks.
     */
    private OnEPassportCommandListener ePassportCommandListener;

    /**
     * Interface for triggering ePassport status callbacks.
     */
    private EPassportReaderStatusListener ePassportReaderStatusListener;

    /**
     * Initialization Listener.
     */
    private OnInitializedListener initializedListener;

    /**
     * onEktpCardRead callback listener.
     */
    private OnEktpCardReadListener ektpCardReadListener = null;

    /**
     * Interface for triggering card command callbacks.
     */
    private OnCardCommandListener cardCommandListener;

    /**
     * Interface for triggering card status callbacks.
     */
    private OnCardStatusListener cardStatusListener = null;

    /**
     * Interface for triggering fingerprint capture images callbacks.
     */
    private OnFingerprintGrabbedListener fingerprintGrabbedListener;

    /**
     * Interface for triggering fingerprint capture images callbacks.
     */
    private OnFingerprintGrabbedRawListener fingerprintGrabbedRawListener;

    /**
     * Interface for triggering fingerprint capture images callbacks.
     */
    private OnFingerprintGrabbedFullListener fingerprintGrabbedFullListener;

    /**
     * Interface for triggering fingerprint capture images callbacks.
     */
    private OnMultiFingerprintGrabbedListener multiFingerprintGrabbedListener;

    /**
     * Interface for triggering fingerprint capture images callbacks.
     */
    private OnFingerprintGrabbedWSQListener fingerprintGrabbedWsqListener;

    /**
     * Interface for triggering fingerprint capture images callbacks.
     */
    private FingerprintReaderStatusListener fingerprintReaderStatusListener;

    /**
     * Interface for triggering capture irises images callbacks.
     */
    private OnIrisesCapturedListener irisesCapturedListener;

    /**
     * Interface for triggering ePassport status callbacks.
     */
    private OnEPassportStatusListener ePassportStatusListener = null;

    /**
     * Interface for triggering MRZ document status callbacks.
     */
    private OnMRZDocumentStatusListener mrzDocumentStatusListener = null;

    /**
     * Interface for triggering mrz status callbacks.
     */
    private MRZStatusListener mrzStatusListener;

    /**
     * Interface for triggering mrz callbacks.
     */
    private OnMRZReaderListener mrzReaderListener;

    /**
     * Interface for triggering compare FMD callbacks.
     */
    private OnCompareFMDListener compareFmdListener;

    /**
     * Interface for triggering finger quality callbacks.
     */
    private OnGetFingerQualityListener fingerQualityListener;

    /**
     * Interface for triggering compress WSQ callbacks.
     */
    private OnCompressToWSQListener compressWsqListener;

    /**
     * Interface for triggering convert FMD callbacks.
     */
    private OnConvertToFMDListener convertToFmdListener;

    /**
     * Interface for auto detecting faces.
     */
    private OnDetectFaceListener detectFaceListener = null;

    /**
     * Interface for analyzing faces.
     */
    private OnAnalyzeFaceImageListener analyzeFaceListener = null;

    /**
     * Interface for creating templates out of faces.
     */
    private OnCreateFaceTemplateListener createFaceTemplateListener = null;

    /**
     * Interface for comparing templates of faces.
     */
    private OnMatchFaceTemplatesListener matchFaceTemplatesListener = null;

    /**
     * Interface for triggering ICAO document reading callbacks.
     */
    private ICAODocumentReadListener icaoDocumentReadListener;

    /**
     * Interface to notify callback in the FMD to CCF conversion
     * process.
     */
    private OnFMDToCCFConversionListener fmdToCcfListener;

    /**
     * Interface to notify callback in the CCF to FMD conversion
     * process.
     */
    private OnCCFToFMDConversionListener ccfToFmdListener;

    /**
     * Interface to notify callback in the decompressWSQ.
     */
    private OnDecompressWSQListener decompressWsqListener;

    /**
     * Worker threads used to synchronize conversion operations.
     */
    private WorkerThread genericWorker, fingerprintWorker,
            cardConnectWorker, cardDisconnectWorker;

    /**
     * Fingerprint reader synchronization primitive.
     */
    private CountDownLatch fingerprintLatch;

    /**
     * Both convertToFMDSync overloads replace this field with a fresh count-one latch.
     * onConvertToFmdSyncResponse counts it down on the genericWorker thread, which wakes the
     * caller blocked in await.
     */
    private CountDownLatch convertToFmdLatch;

    /**
     * Latch for compareFMDSync. It is replaced on each call and released by
     * onCompareFmdSyncResponse after compareFmdResponse has been written.
     */
    private CountDownLatch compareFmdLatch;

    /**
     * Latch for convertFMDToCCFSync, released by onFmdToCcfSyncResponse once fmdToCcfResponse
     * holds the reply.
     */
    private CountDownLatch fmdToCcfLatch;

    /**
     * Latch for convertCCFToFMDSync, released by onCcfToFmdSyncResponse once ccfToFmdResponse
     * holds the reply.
     */
    private CountDownLatch ccfToFmdLatch;

    /**
     * Latch for cardCommandSync, released by onCardCommandSyncResponse when a CARD_SYNC_COMMAND
     * reply reaches genericWorker.
     */
    private CountDownLatch cardCommandLatch;

    /**
     * Both detectFaceSync overloads share this latch and replace it at the start of each call, so
     * the field always refers to the most recent call's latch.
     */
    private CountDownLatch detectFaceLatch;

    /**
     * Shared by both analyzeFaceSync overloads and released by onAnalyzeFaceSyncResponse.
     */
    private CountDownLatch analyzeFaceLatch;

    /**
     * Shared by both createFaceTemplateSync overloads and released by
     * onCreateFaceTemplateSyncResponse.
     */
    private CountDownLatch createFaceTemplateLatch;

    /**
     * Latch for compareFaceSync, released by onCompareFaceSyncResponse.
     */
    private CountDownLatch compareFaceLatch;

    /**
     * Volatile response fields shared by thread performing operations.
     */
    private volatile FingerprintSyncResponse fingerprintResponse;

    /**
     * Written on the genericWorker thread and read on the caller's thread after await returns.
     * volatile makes the worker's write visible to the caller. Each sync call sets it to null
     * first, so a null value after the wait means no reply arrived, and the caller substitutes a
     * FAIL response.
     */
    private volatile ConvertToFMDSyncResponse convertToFmdResponse = null;

    /**
     * When no reply arrives in time, compareFMDSync replaces the null with a FAIL response whose
     * score is 0.0.
     */
    private volatile CompareFMDSyncResponse compareFmdResponse = null;

    /**
     * Null after the wait means no reply came, and convertFMDToCCFSync then returns FAIL.
     */
    private volatile FMDToCCFSyncResponse fmdToCcfResponse = null;

    /**
     * Null after the wait means no reply came, and convertCCFToFMDSync then returns FAIL.
     */
    private volatile CCFToFMDSyncResponse ccfToFmdResponse = null;

    /**
     * When no reply arrives in time, cardCommandSync fills in FAIL with status bytes 0 and 0 and
     * null data.
     */
    private volatile CardCommandResponse cardCommandResponse;

    /**
     * When no reply arrives in time, detectFaceSync fills in FAIL with an empty RectF, so callers
     * get a non-null rectangle in that case.
     */
    private volatile DetectFaceSyncResponse detectFaceResponse = null;

    /**
     * Null after the wait leads analyzeFaceSync to return a FAIL response built from the result
     * code alone.
     */
    private volatile AnalyzeFaceSyncResponse analyzeFaceResponse = null;

    /**
     * Null after the wait leads createFaceTemplateSync to return a FAIL response with no template.
     */
    private volatile CreateFaceTemplateSyncResponse createFaceTemplateResponse = null;

    /**
     * When no reply arrives in time, compareFaceSync returns FAIL with score 0.
     */
    private volatile CompareFaceSyncResponse compareFaceResponse = null;

    /**
     * Paired with the volatile cardConnected flag. cardConnectSync resets the flag to false and
     * replaces this latch, and onCardConnectResult sets the flag before counting the latch down.
     */
    private CountDownLatch cardConnectLatch;

    /**
     * Paired with cardDisconnected in the same way that cardConnectLatch is paired with
     * cardConnected.
     */
    private CountDownLatch cardDisconnectLatch;

    /**
     * Card connect and disconnect sync flags.
     */
    private volatile boolean cardConnected, cardDisconnected;

    /**
     * Byte[] to hold partial WSQ and raw fingerprint data when it arrives in two parts.
     */
    private byte[] wsqPartOne, wsqPartTwo, rawImagePartOne, rawImagePartTwo;

    /**
     * ICAO document read response data.
     */
    private ICAODocumentData icaoData = null;

    /**
     * Biometric Service intent for binding.
     */
    private Intent serviceIntent = new Intent();

    /**
     * Stays null until onServiceInfo runs with an initialization listener present. While it is
     * null, every BiometricDatabase method returns without calling its callback. dispatchMessage
     * also skips database replies while it is null.
     */
    private DatabaseManager requestDispatcher;

    /**
     * Service connection Object to handle binding & unbinding from
     * biometric service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Android delivers this callback on the main thread. It sends the what=1 service-info
        // request, whose reply runs onServiceInfo and the initialization callback, then the
        // queued message if one is waiting.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // biometricsInitialized reports this flag, so it turns true only once Android has
            // delivered the connection.
            serviceBound = true;
            // Once this is non-null, sendMessageToService and sendOrQueueMessage send immediately
            // instead of parking the message in pendingMessage.
            serviceMessenger = new Messenger(service);
            // Send initialization message, then the pending one, to server.
            sendMessageToService(Message.obtain(null, ServiceConstants.GET_CONFIGURATION, 0, 0));
            // The configuration request goes first. The queued request follows it on the same
            // messenger from the same thread, so the service receives GET_CONFIGURATION before the
            // queued request.
            Message m;
            // Only one message can wait here, because each send made while disconnected overwrites
            // pendingMessage. Of several requests made before the connection, only the last
            // reaches the service.
            if (pendingMessage != null) {
                m = pendingMessage;
                // The field is cleared before the send, so a later connection callback cannot
                // resend the same message.
                pendingMessage = null;
                // A queued sync request keeps the worker replyTo that sendOrQueueMessage set,
                // because sendMessageToService fills replyTo only when it is null.
                sendMessageToService(m);
            }
        }

        // Android calls this when the service process goes away while still bound. The fields set
        // here make the next outgoing request start a rebind.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // sendMessageToService and sendOrQueueMessage check this flag. If it is set and an
            // initialization listener exists, they clear it, call initializeBiometrics again and
            // queue the message.
            serviceLost = true;
            // Clearing the messenger forces later sends down the queueing path, and lets
            // initializeBiometrics pass its early-return check when it rebinds.
            serviceMessenger = null;
            // Notify card reader listener.
            if (cardReaderListener != null) {
                // Only the card reader listener is told here, with OK and SYSTEM_OFF. Fingerprint,
                // MRZ and iris listeners get nothing on this path.
                cardReaderListener.onCardReaderClosed(
                        ResultCode.OK, CloseReasonCode.SYSTEM_OFF);
            }
        }
    };

    /* ************************** Public constructors ************************** */

    public BiometricsManager(Activity currentActivity) {
        // Uses the activity's base context, which later starts, binds, unbinds and stops the
        // service.
        this(currentActivity.getBaseContext());
    }

    /**
     * Starts four worker threads, and each one creates its Handler inside run(). A worker's
     * getHandler returns null until its thread has run Looper.prepare and assigned the field.
     */
    public BiometricsManager(Context context) {

        // genericWorker receives the replies to the FMD conversion and compare calls, the CCF
        // conversions, the face sync calls and cardCommandSync.
        genericWorker = new WorkerThread(this);
        genericWorker.start();

        // fingerprintWorker receives only GRAB_FINGERPRINT_SYNC replies, so a blocked
        // grabFingerprintSync does not share a thread with the other sync calls.
        fingerprintWorker = new WorkerThread(this);
        fingerprintWorker.start();

        // Card connect and disconnect each get their own worker thread, so their replies are
        // handled apart from genericWorker traffic.
        cardConnectWorker = new WorkerThread(this);
        cardConnectWorker.start();

        cardDisconnectWorker = new WorkerThread(this);
        cardDisconnectWorker.start();

        this.context = context;

        // This explicit component is used for startService and stopService. Binding in
        // initializeBiometrics uses a separate intent built from an action and a package.
        serviceIntent.setComponent(
                new ComponentName("com.zalrafen.service",
                        "com.zalrafen.service.SERVICE")
        );
    }

    /* ************************** Base lifecycle ************************** */

    @Override
    public void initializeBiometrics(OnInitializedListener listener) {
        // Logging through Logger is turned off on every initialization call.
        Logger.setEnable(false);
        // The listener is stored before the early return. A repeat call while connected therefore
        // only replaces the listener, and no new configuration request is sent, so onInitialized
        // is not called again.
        this.initializedListener = listener;
        if (this.serviceMessenger != null) {
            return;
        }

        // The service is started before it is bound, so it keeps running after unbindService until
        // finalizeBiometrics(true) stops it.
        context.startService(serviceIntent);

        Intent intent = new Intent();
        intent.setAction("com.zalrafen.service.SERVICE");
        intent.setPackage("com.zalrafen.service");

        // BIND_AUTO_CREATE creates the service if needed. onServiceConnected runs later on the
        // main thread, so the has* getters keep their defaults until the configuration reply has
        // been handled.
        context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinding happens only while a messenger exists. Clearing initializedListener means later
     * sends while disconnected are dropped rather than queued, and no automatic rebind is tried.
     */
    @Override
    public void finalizeBiometrics(boolean stopService) {
        // Unbind if service was bound.
        if (this.serviceMessenger != null) {
            this.context.unbindService(this.serviceConnection);
            // The ServiceConnection callbacks are not called on unbind, so the messenger is
            // cleared here. serviceBound and requestDispatcher keep their values.
            this.serviceMessenger = null;
        }
        if (stopService) {
            // Stopping is optional because another bound client may still be using the service.
            // Android stops a started service only after every binding is gone as well.
            this.context.stopService(serviceIntent);
        }
        this.initializedListener = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Returns true once any connection has been made. Nothing in this class sets the flag back to
     * false.
     */
    public boolean biometricsInitialized() {
        return this.serviceBound;
    }

    @Override
    public void registerCardStatusListener(OnCardStatusListener listener) {
        // Card status changes, sent by the service as CARD_STATUS_CHANGE, reach this listener
        // through notifyCardStatus.
        this.cardStatusListener = listener;
    }

    @Override
    public void registerOnMRZReaderListener(OnMRZReaderListener listener) {
        // readMRZ writes the same field, so whichever of the two ran last receives MRZ read
        // results.
        this.mrzReaderListener = listener;
    }

    @Override
    public void registerMRZDocumentStatusListener(OnMRZDocumentStatusListener listener) {
        // Receives MRZ_STATUS_CHANGE updates with previous and current status integers.
        this.mrzDocumentStatusListener = listener;
    }

    @Override
    public void registerEPassportStatusListener(OnEPassportStatusListener listener) {
        // Receives SCARD_STATUS_CHANGE updates through notifyEPassportStatus.
        this.ePassportStatusListener = listener;
    }

    /* ****************************** Getters ****************************** */

    @Override
    public String getServiceVersion() {
        // Holds the placeholder "???" until onServiceInfo stores VERSION_NAME from the
        // configuration reply.
        return this.serviceVersion;
    }

    @Override
    public String getSDKJarVersion() {
        // A fixed literal in this class. It is not reported by the service.
        return "2.3.0.2";
    }

    @Override
    public String getDeviceID() {
        // Also holds the placeholder "???" until the configuration reply arrives.
        return this.deviceId;
    }

    @Override
    public boolean hasCardReader() {
        // Every has* getter returns a value copied from the configuration reply. Before that reply
        // all of them return false, except hasUSBCamera, which starts as true.
        return this.cardReaderPresent;
    }

    @Override
    public boolean hasFingerprintScanner() {
        return this.fingerprintScannerPresent;
    }

    @Override
    public FingerprintScannerType getFingerprintScannerType() {
        // Holds NONE until the configuration reply names one of the fingerprint scanner types that
        // onServiceInfo recognizes.
        return this.fingerprintScannerType;
    }

    @Override
    public boolean hasIrisScanner() {
        return this.irisScannerPresent;
    }

    @Override
    public boolean hasNFCCardReader() {
        return this.nfcCardPresent;
    }

    @Override
    public boolean hasMRZReader() {
        return this.mrzReaderPresent;
    }

    @Override
    public boolean hasUSBCamera() {
        return this.usbCameraPresent;
    }

    @Override
    public boolean hasFMDMatcher() {
        return this.fmdMatcherPresent;
    }

    @Override
    public boolean hasUSBFileAccessEnabling() {
        return this.usbFileAccessPresent;
    }

    @Override
    public String getProductName() {
        return this.productName;
    }

    @Override
    public DeviceFamily getDeviceFamily() {
        // Holds InvalidDevice until onServiceInfo parses DEVICE_FAMILY.
        return this.deviceFamily;
    }

    @Override
    public DeviceType getDeviceType() {
        // Holds InvalidDevice until onServiceInfo parses DEVICE_TYPE.
        return this.deviceType;
    }

    @Override
    public void cancelCapture() {
        // Fire-and-forget with no listener. grabFingerprintSync also calls it after every wait,
        // whether or not a reply came.
        this.sendMessageToService(
                Message.obtain(null, ServiceConstants.CANCEL_CAPTURE, 0, 0)
        );
    }

    @Override
    public boolean cameraTorchEnable(boolean flash_state) {
        // The torch state travels in the Bundle under FLASH_STATE, and no reply handler exists for
        // this code.
        Message message = Message
                .obtain(null, ServiceConstants.CAMERA_FLASH_CONTROL, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putBoolean("FLASH_STATE", flash_state);
        message.setData(bundle);
        this.sendMessageToService(message);

        // Always returns true, because sending is asynchronous and a failed send is only printed.
        return true;
    }

    @Override
    public void cardOpenCommand(final CardReaderStatusListener listener) {
        // This listener gets the open result, the close result, a SYSTEM_OFF close when the
        // service disconnects, and screen-off or system-off closes.
        this.cardReaderListener = listener;
        this.sendMessageToService(Message.obtain(null, ServiceConstants.CARD_OPEN_COMMAND, 0, 0));
    }

    @Override
    public void cardCloseCommand() {
        // The reply goes to onCardReaderClosed, which notifies and then drops cardReaderListener.
        this.sendMessageToService(Message.obtain(null, ServiceConstants.CARD_CLOSE_COMMAND, 0, 0));
    }

    @Override
    public void cardCommand(final ApduCommand APDUCommand,
                            boolean protocolT0T1,
                            final OnCardCommandListener listener) {
        // The reply goes to onCardCommandResult, which hands the status bytes sw1 and sw2 and the
        // response data to this listener.
        this.cardCommandListener = listener;
        Message message = Message.obtain(null, ServiceConstants.CARD_COMMAND, 0, 0);
        Bundle bundle = new Bundle();
        // ApduCommand is Parcelable, so the whole command crosses the process boundary inside the
        // Bundle.
        bundle.putParcelable("APDU", APDUCommand);
        bundle.putBoolean("PROTOCOL_T0_T1", protocolT0T1);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Deprecated
    @Override
    public void cardCommand(final ApduCommand APDUCommand,
                            @Deprecated boolean protocolT0T1,
                            final OnCardCommandSyncResultListener listener) {
    }

    /**
     * Blocks the calling thread for up to timeout milliseconds. Because the reply goes to
     * cardConnectWorker and not to the main looper, a caller on the main thread can still be
     * woken. If the service is not yet connected, the request only waits in pendingMessage for
     * onServiceConnected, which itself runs on the main thread.
     */
    @Override
    public boolean cardConnectSync(int timeout) {

        this.cardConnectLatch = new CountDownLatch(1);
        // The flag is reset so that a value left from an earlier call cannot be reported as this
        // call's result.
        this.cardConnected = false;

        // sendOrQueueMessage points replyTo at cardConnectWorker's handler. The reply then runs
        // onCardConnectResult on that thread through dispatchSyncMessage.
        Thread t = new Thread(() -> sendOrQueueMessage(
                Message.obtain(null, ServiceConstants.CARD_CONNECT_SYNC, 0, 0),
                new Messenger(this.cardConnectWorker.getHandler())
        ));

        // Dispatch message to server.
        t.start();

        try {
            // The boolean returned by await is ignored. A timeout and a reply both fall through to
            // reading the flag, which stays false without a reply.
            this.cardConnectLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupted wait is only printed, and the method goes on to read the flag as it
            // stands.
            e.printStackTrace();
        }

        try {
            // Joining waits only for the sending thread. Messenger sends do not wait for the
            // reply, so this join ends quickly.
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Returns true only if onCardConnectResult saw an OK reply that carried a Bundle before
        // this line ran.
        return this.cardConnected;
    }

    /**
     * Works like cardConnectSync, but with its own latch, flag and worker, so a connect and a
     * disconnect do not share state.
     */
    @Override
    public boolean cardDisconnectSync(int timeout) {

        this.cardDisconnectLatch = new CountDownLatch(1);
        // Reset so that a stale true cannot be returned when no reply comes.
        this.cardDisconnected = false;

        Thread t = new Thread(() -> sendOrQueueMessage(
                Message.obtain(null, ServiceConstants.CARD_DISCONNECT_SYNC, 0, 0),
                new Messenger(this.cardDisconnectWorker.getHandler())
        ));

        // Dispatch message to server.
        t.start();

        try {
            this.cardDisconnectLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Returns true only if onCardDisconnectResult saw an OK reply that carried a Bundle.
        return this.cardDisconnected;
    }

    @Override
    public void ektpCardReadCommand(final int command,
                                    byte[] data,
                                    final OnEktpCardReadListener listener) {
        this.ektpCardReadListener = listener;
        Message message = Message.obtain(null, ServiceConstants.READ_NFC, 0, 0);
        // The command travels in arg1 and the payload in the Bundle. The reply goes to
        // onEktpCardRead.
        message.arg1 = command;
        Bundle bundle = new Bundle();
        bundle.putByteArray("NFC_DATA", data);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    /**
     * Blocks for up to timeout milliseconds. The reply goes to fingerprintWorker, where
     * onFingerprintResult may collect two raw halves before it releases the latch.
     */
    @Override
    public FingerprintSyncResponse grabFingerprintSync(int timeout) {

        this.fingerprintLatch = new CountDownLatch(1);

        // Cleared so that a response left by an earlier call is not returned if this capture gets
        // no reply.
        this.fingerprintResponse = null;

        Thread t = new Thread(() -> {
            Message message = Message.obtain(null, ServiceConstants.GRAB_FINGERPRINT_SYNC, 0, 0);

            Bundle bundle = new Bundle();
            bundle.putString("ScanType", "SINGLE_FINGER");
            bundle.putBoolean("SaveToDisk", false);
            // The raw image must be requested. onFingerprintResult releases the latch on success
            // only when it finds FP_RAW_IMAGE data with one of its expected hints.
            bundle.putBoolean("ReturnRawImage", true);
            bundle.putBoolean("ReturnNfiqScore", false);
            bundle.putBoolean("ReturnWsqImage", false);
            message.setData(bundle);

            // Dispatch message to server.
            this.sendOrQueueMessage(message, new Messenger(this.fingerprintWorker.getHandler()));
        });

        t.start();

        try {
            this.fingerprintLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Sent after every wait. It stops a capture that is still running when the wait timed out,
        // and is also sent after a capture that completed.
        this.cancelCapture();

        // No reply in time gives FAIL with the status "Timeout" and no bitmap or raw data.
        if (this.fingerprintResponse == null) {
            this.fingerprintResponse = new FingerprintSyncResponse(null, null, ResultCode.FAIL, "Timeout");
        } else if (this.fingerprintResponse.resultCode == ResultCode.OK) {
            // On success, the status text from the service is replaced with "Capture Success". The
            // result code assignment leaves it unchanged.
            this.fingerprintResponse.resultCode = ResultCode.OK;
            this.fingerprintResponse.status = "Capture Success";
        } else if (this.fingerprintResponse.resultCode == ResultCode.FAIL) {
            // On failure, the service's hint is kept, and "Capture Fail" is used only when the
            // service sent no hint.
            if (this.fingerprintResponse.status == null) {
                this.fingerprintResponse.status = "Capture Fail";
            }
        }

        return this.fingerprintResponse;
    }

    /**
     * Sets the basic listener and clears the other four grab listener fields, so
     * onFingerprintGrabbedResult reports only to this listener. Any ScanType not tested below,
     * including SINGLE_FINGER or null, is sent as "SINGLE_FINGER". This overload always asks the
     * service to save to disk.
     */
    @Override
    public void grabFingerprint(final ScanType scanType,
                                final OnFingerprintGrabbedListener listener) {
        this.fingerprintGrabbedListener = listener;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = null;
        this.fingerprintGrabbedWsqListener = null;
        this.multiFingerprintGrabbedListener = null;

        Message message = Message.obtain(null, ServiceConstants.GRAB_FINGERPRINT, 0, 0);

        // Example mapping: FOUR_FINGERS becomes "FOUR_FINGERS", and ROLL_SINGLE_FINGER becomes
        // "ROLL_SINGLE_FINGER". The service receives the name as a string, not the enum.
        String scan = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scan = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scan = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scan = "ROLL_SINGLE_FINGER";
        } else if (scanType == ScanType.FOUR_FINGERS) {
            scan = "FOUR_FINGERS";
        }

        Bundle bundle = new Bundle();
        bundle.putString("ScanType", scan);
        bundle.putBoolean("SaveToDisk", true);
        bundle.putBoolean("ReturnRawImage", false);
        bundle.putBoolean("ReturnNfiqScore", false);
        bundle.putBoolean("ReturnWsqImage", false);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    /**
     * Same as the previous overload, except that the caller chooses whether the service saves the
     * capture to disk.
     */
    @Override
    public void grabFingerprint(final ScanType scanType,
                                final boolean saveToDisk,
                                final OnFingerprintGrabbedListener listener) {
        this.fingerprintGrabbedListener = listener;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = null;
        this.fingerprintGrabbedWsqListener = null;
        this.multiFingerprintGrabbedListener = null;

        Message message = Message.obtain(null, ServiceConstants.GRAB_FINGERPRINT, 0, 0);

        String scan = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scan = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scan = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scan = "ROLL_SINGLE_FINGER";
        } else if (scanType == ScanType.FOUR_FINGERS) {
            scan = "FOUR_FINGERS";
        }

        Bundle bundle = new Bundle();
        bundle.putString("ScanType", scan);
        bundle.putBoolean("SaveToDisk", saveToDisk);
        bundle.putBoolean("ReturnRawImage", false);
        bundle.putBoolean("ReturnNfiqScore", false);
        bundle.putBoolean("ReturnWsqImage", false);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    /**
     * Selects the raw listener and sets ReturnRawImage. For split or two-finger scans the raw
     * bytes can arrive in two messages, which onFingerprintGrabbedResult joins.
     */
    @Override
    public void grabFingerprint(final ScanType scanType,
                                final boolean saveToDisk,
                                final OnFingerprintGrabbedRawListener listener) {
        this.fingerprintGrabbedListener = null;
        this.fingerprintGrabbedRawListener = listener;
        this.fingerprintGrabbedFullListener = null;
        this.fingerprintGrabbedWsqListener = null;
        this.multiFingerprintGrabbedListener = null;

        Message message = Message.obtain(null, ServiceConstants.GRAB_FINGERPRINT, 0, 0);

        String scan = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scan = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scan = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scan = "ROLL_SINGLE_FINGER";
        } else if (scanType == ScanType.FOUR_FINGERS) {
            scan = "FOUR_FINGERS";
        }

        Bundle bundle = new Bundle();
        bundle.putString("ScanType", scan);
        bundle.putBoolean("SaveToDisk", saveToDisk);
        bundle.putBoolean("ReturnRawImage", true);
        bundle.putBoolean("ReturnNfiqScore", false);
        bundle.putBoolean("ReturnWsqImage", false);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    /**
     * Selects the full listener, which receives separate left and right bitmaps and ISO templates,
     * and always saves to disk.
     */
    @Override
    public void grabFingerprint(final ScanType scanType,
                                final OnFingerprintGrabbedFullListener listener) {
        this.fingerprintGrabbedListener = null;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = listener;
        this.fingerprintGrabbedWsqListener = null;
        this.multiFingerprintGrabbedListener = null;

        Message message = Message.obtain(null, ServiceConstants.GRAB_FINGERPRINT, 0, 0);

        String scan = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scan = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scan = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scan = "ROLL_SINGLE_FINGER";
        } else if (scanType == ScanType.FOUR_FINGERS) {
            scan = "FOUR_FINGERS";
        }

        Bundle bundle = new Bundle();
        bundle.putString("ScanType", scan);
        bundle.putBoolean("SaveToDisk", true);
        bundle.putBoolean("ReturnRawImage", false);
        bundle.putBoolean("ReturnNfiqScore", false);
        bundle.putBoolean("ReturnWsqImage", false);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    /**
     * Same as the previous full-listener overload, but the saveToDisk choice comes from the
     * caller.
     */
    @Override
    public void grabFingerprint(final ScanType scanType,
                                final boolean saveToDisk,
                                final OnFingerprintGrabbedFullListener listener) {
        this.fingerprintGrabbedListener = null;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = listener;
        this.fingerprintGrabbedWsqListener = null;
        this.multiFingerprintGrabbedListener = null;

        Message message = Message.obtain(null, ServiceConstants.GRAB_FINGERPRINT, 0, 0);

        String scan = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scan = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scan = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scan = "ROLL_SINGLE_FINGER";
        } else if (scanType == ScanType.FOUR_FINGERS) {
            scan = "FOUR_FINGERS";
        }

        Bundle bundle = new Bundle();
        bundle.putString("ScanType", scan);
        bundle.putBoolean("SaveToDisk", saveToDisk);
        bundle.putBoolean("ReturnRawImage", false);
        bundle.putBoolean("ReturnNfiqScore", false);
        bundle.putBoolean("ReturnWsqImage", false);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    /**
     * Selects the WSQ listener and asks for both a WSQ image and an NFIQ score, which arrive as
     * WSQ_FILEPATH and NFIQ_SCORE_DATA. Saving to disk is fixed to true.
     */
    @Override
    public void grabFingerprint(final ScanType scanType,
                                final OnFingerprintGrabbedWSQListener listener) {
        this.fingerprintGrabbedListener = null;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = null;
        this.fingerprintGrabbedWsqListener = listener;
        this.multiFingerprintGrabbedListener = null;

        Message message = Message.obtain(null, ServiceConstants.GRAB_FINGERPRINT, 0, 0);

        String scan = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scan = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scan = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scan = "ROLL_SINGLE_FINGER";
        } else if (scanType == ScanType.FOUR_FINGERS) {
            scan = "FOUR_FINGERS";
        }

        Bundle bundle = new Bundle();
        bundle.putString("ScanType", scan);
        bundle.putBoolean("SaveToDisk", true);
        bundle.putBoolean("ReturnRawImage", false);
        bundle.putBoolean("ReturnNfiqScore", true);
        bundle.putBoolean("ReturnWsqImage", true);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    /**
     * Same WSQ request as the previous overload, but with the caller's saveToDisk value.
     */
    @Override
    public void grabFingerprint(final ScanType scanType,
                                final boolean saveToDisk,
                                final OnFingerprintGrabbedWSQListener listener) {
        this.fingerprintGrabbedListener = null;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = null;
        this.fingerprintGrabbedWsqListener = listener;
        this.multiFingerprintGrabbedListener = null;

        Message message = Message.obtain(null, ServiceConstants.GRAB_FINGERPRINT, 0, 0);

        String scan = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scan = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scan = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scan = "ROLL_SINGLE_FINGER";
        } else if (scanType == ScanType.FOUR_FINGERS) {
            scan = "FOUR_FINGERS";
        }

        Bundle bundle = new Bundle();
        bundle.putString("ScanType", scan);
        bundle.putBoolean("SaveToDisk", saveToDisk);
        bundle.putBoolean("ReturnRawImage", false);
        bundle.putBoolean("ReturnNfiqScore", true);
        bundle.putBoolean("ReturnWsqImage", true);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    /**
     * Selects the multi-finger listener, which receives the whole FP_BITMAP_ARRAY and
     * FP_FILEPATH_ARRAY. The order in which the Bundle booleans are put has no effect on what is
     * sent.
     */
    @Override
    public void grabFingerprint(final ScanType scanType,
                                final boolean saveToDisk,
                                final OnMultiFingerprintGrabbedListener listener) {
        this.fingerprintGrabbedListener = null;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = null;
        this.fingerprintGrabbedWsqListener = null;
        this.multiFingerprintGrabbedListener = listener;

        Message message = Message.obtain(null, ServiceConstants.GRAB_FINGERPRINT, 0, 0);

        String scan = "SINGLE_FINGER";
        if (scanType == ScanType.TWO_FINGERS) {
            scan = "TWO_FINGERS";
        } else if (scanType == ScanType.TWO_FINGERS_SPLIT) {
            scan = "TWO_FINGERS_SPLIT";
        } else if (scanType == ScanType.ROLL_SINGLE_FINGER) {
            scan = "ROLL_SINGLE_FINGER";
        } else if (scanType == ScanType.FOUR_FINGERS) {
            scan = "FOUR_FINGERS";
        }

        Bundle bundle = new Bundle();
        bundle.putString("ScanType", scan);
        bundle.putBoolean("SaveToDisk", saveToDisk);
        bundle.putBoolean("ReturnRawImage", false);
        bundle.putBoolean("ReturnWsqImage", false);
        bundle.putBoolean("ReturnNfiqScore", false);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Override
    public void openFingerprintReader(final FingerprintReaderStatusListener listener) {
        // The status listener receives the open result and also close results, which
        // onCloseFingerprintReaderResult sends to every registered fingerprint listener.
        this.fingerprintReaderStatusListener = listener;
        this.fingerprintGrabbedListener = null;
        this.fingerprintGrabbedRawListener = null;
        this.fingerprintGrabbedFullListener = null;
        this.fingerprintGrabbedWsqListener = null;

        // An empty Bundle is attached, so the service receives a data object with no keys rather
        // than none.
        Message message = Message.obtain(null, ServiceConstants.OPEN_FINGERPRINT, 0, 0);

        Bundle bundle = new Bundle();
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Override
    public void closeFingerprintReader() {
        // The close reply is sent to every fingerprint listener still set, and each one is dropped
        // only when the close succeeded.
        Message message = Message.obtain(null, ServiceConstants.CLOSE_FINGERPRINT, 0, 0);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Override
    public void convertFMDToCCF(final byte[] FMDTemplate,
                                final OnFMDToCCFConversionListener listener) {
        this.fmdToCcfListener = listener;

        // This obtain call sets no arg values, so arg1 and arg2 are 0. The reply is handled by
        // onFmdToCcfResult.
        Message message = Message.obtain(null, ServiceConstants.BC_CONVERT_FMD_TO_CCF);
        Bundle bundle = new Bundle();
        bundle.putByteArray("BC_FMD_TO_CCF_INPUT", FMDTemplate);
        message.setData(bundle);

        this.sendMessageToService(message);
    }

    @Deprecated
    @Override
    public void convertCCFToFMD(byte[] CCFTemplate, OnCCFToFMDConversionListener listener) {
    }

    /**
     * The CCF data goes with its image size and resolution as short values under separate keys.
     * The reply comes back as BC_CCF_TO_FMD_OUTPUT through onCcfToFmdResult.
     */
    @Override
    public void convertCCFToFMD(final byte[] ccfTemplate,
                                final short sizeX,
                                final short sizeY,
                                final short resolutionX,
                                final short resolutionY,
                                final OnCCFToFMDConversionListener listener) {

        this.ccfToFmdListener = listener;

        Message message = Message.obtain(null, ServiceConstants.BC_CONVERT_CCF_TO_FMD);
        Bundle bundle = new Bundle();
        bundle.putByteArray("BC_CCF_TO_FMD_INPUT", ccfTemplate);
        bundle.putShort("BC_CCF_TO_FMD_INPUT_SIZE_X", sizeX);
        bundle.putShort("BC_CCF_TO_FMD_INPUT_SIZE_Y", sizeY);
        bundle.putShort("BC_CCF_TO_FMD_INPUT_RESOLUTION_X", resolutionX);
        bundle.putShort("BC_CCF_TO_FMD_INPUT_RESOLUTION_Y", resolutionY);

        message.setData(bundle);

        this.sendMessageToService(message);
    }

    /**
     * Sends BC_CONVERT_FMD_TO_CCF_SYNC with the reply addressed to genericWorker, waits up to
     * timeout milliseconds, and returns whatever onFmdToCcfSyncResponse stored, or FAIL.
     */
    @Override
    public FMDToCCFSyncResponse convertFMDToCCFSync(final byte[] FMDTemplate, int timeout) {

        this.fmdToCcfLatch = new CountDownLatch(1);
        this.fmdToCcfResponse = null;

        Thread t = new Thread(() -> {
            Message message = Message.obtain(null, ServiceConstants.BC_CONVERT_FMD_TO_CCF_SYNC);
            Bundle bundle = new Bundle();
            bundle.putByteArray("BC_FMD_TO_CCF_INPUT", FMDTemplate);
            message.setData(bundle);
            this.sendOrQueueMessage(message, new Messenger(this.genericWorker.getHandler()));
        });

        t.start();

        try {
            // Unlike the card sync calls, this wait catches every Exception and logs it instead of
            // printing a stack trace.
            this.fmdToCcfLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "convertFMDToCCFSync(): Unable to wait 'timeout' period.");
        }

        try {
            t.join();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "convertFMDToCCFSync(): Unable to wait for Thread to finish.");
        }

        // A null here means no reply was stored before the wait ended, so FAIL is substituted.
        if (this.fmdToCcfResponse == null) {
            this.fmdToCcfResponse = new FMDToCCFSyncResponse(ResultCode.FAIL);
        }

        return this.fmdToCcfResponse;
    }

    /**
     * Works like convertFMDToCCFSync, but with the four image dimensions added to the request.
     */
    @Override
    public CCFToFMDSyncResponse convertCCFToFMDSync(final byte[] CCFTemplate,
                                                    final short sizeX,
                                                    final short sizeY,
                                                    final short resolutionX,
                                                    final short resolutionY,
                                                    int timeout) {
        this.ccfToFmdLatch = new CountDownLatch(1);
        this.ccfToFmdResponse = null;

        Thread t = new Thread(() -> {
            Message message = Message.obtain(null, ServiceConstants.BC_CONVERT_CCF_TO_FMD_SYNC);
            Bundle bundle = new Bundle();
            bundle.putByteArray("BC_CCF_TO_FMD_INPUT", CCFTemplate);
            bundle.putShort("BC_CCF_TO_FMD_INPUT_SIZE_X", sizeX);
            bundle.putShort("BC_CCF_TO_FMD_INPUT_SIZE_Y", sizeY);
            bundle.putShort("BC_CCF_TO_FMD_INPUT_RESOLUTION_X", resolutionX);
            bundle.putShort("BC_CCF_TO_FMD_INPUT_RESOLUTION_Y", resolutionY);

            message.setData(bundle);
            this.sendOrQueueMessage(message, new Messenger(this.genericWorker.getHandler()));
        });

        t.start();

        try {
            this.ccfToFmdLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "convertCCFToFMDSync(): Unable to wait 'timeout' period.");
        }

        try {
            t.join();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "convertCCFToFMDSync(): Unable to wait for Thread to finish.");
        }

        // FAIL is built without any template when no reply arrived.
        if (this.ccfToFmdResponse == null) {
            this.ccfToFmdResponse = new CCFToFMDSyncResponse(ResultCode.FAIL);
        }

        return this.ccfToFmdResponse;
    }

    @Override
    public void captureIrises(EyeSelection eyeSelection,
                              OnIrisesCapturedListener listener) {
        this.irisesCapturedListener = listener;

        Message message = Message.obtain(null, ServiceConstants.CAPTURE_IRISES, 0, 0);

        // Any value other than LEFT_EYE or RIGHT_EYE, including null, requests both eyes.
        String eyeType = "BOTH_EYES";
        if (eyeSelection == EyeSelection.LEFT_EYE) {
            eyeType = "LEFT_EYE";
        } else if (eyeSelection == EyeSelection.RIGHT_EYE) {
            eyeType = "RIGHT_EYE";
        }

        Bundle bundle = new Bundle();
        bundle.putString("EyeSelection", eyeType);
        message.setData(bundle);
        // The reply goes to onIrisesCapturedResult. The same listener later receives the scanner
        // close through onCloseIrisScannerResult.
        this.sendMessageToService(message);
    }

    @Override
    public void closeIrisScanner() {
        // No listener is taken here. The close result goes to the listener set by the last
        // captureIrises call.
        Message message = Message.obtain(null, ServiceConstants.CLOSE_IRIS, 0, 0);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Override
    public void getFingerQuality(Bitmap bitmap,
                                 OnGetFingerQualityListener listener) {
        // Both getFingerQuality overloads send GET_FINGER_QUALITY and differ only in the Bundle
        // key, FP_BITMAP or FP_FILEPATH. Both store into the same listener field.
        this.fingerQualityListener = listener;
        Message message = Message.obtain(null, ServiceConstants.GET_FINGER_QUALITY, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("FP_BITMAP", bitmap);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Override
    public void getFingerQuality(String absFilePath, OnFingerQualityListener listener) {
        // The reply, a FINGER_QUALITY integer, goes to onFingerQualityResult.
        this.fingerQualityListener = listener;
        Message message = Message.obtain(null, ServiceConstants.GET_FINGER_QUALITY, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("FP_FILEPATH", absFilePath);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Override
    public void convertToFMD(Bitmap inputBitmapImage,
                             FMDFormat format,
                             OnConvertToFMDListener listener) {
        this.convertToFmdListener = listener;

        Message message = Message.obtain(null, ServiceConstants.CONVERT_FMD, 0, 0);

        Bundle bundle = new Bundle();
        bundle.putParcelable("FP_BITMAP", inputBitmapImage);
        // formatFmdName turns the enum into the format string the service reads from FP_FORMAT.
        bundle.putString("FP_FORMAT", formatFmdName(format));

        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Override
    public void convertToFMD(byte[] wsqArray,
                             FMDFormat format,
                             OnConvertToFMDListener listener) {
        // The WSQ bytes go under WSQ_ARRAY in place of a bitmap, with the same message code and
        // listener.
        this.convertToFmdListener = listener;

        Message message = Message.obtain(null, ServiceConstants.CONVERT_FMD, 0, 0);

        Bundle bundle = new Bundle();
        bundle.putByteArray("WSQ_ARRAY", wsqArray);
        bundle.putString("FP_FORMAT", formatFmdName(format));

        message.setData(bundle);
        this.sendMessageToService(message);
    }

    /**
     * Sends CONVERT_FMD_SYNC with the reply addressed to genericWorker, and returns the template
     * stored by onConvertToFmdSyncResponse, or FAIL after timeout milliseconds.
     */
    @Override
    public ConvertToFMDSyncResponse convertToFMDSync(final Bitmap inputImage,
                                                     final FMDFormat format,
                                                     int timeout) {

        this.convertToFmdLatch = new CountDownLatch(1);
        this.convertToFmdResponse = null;

        Thread t = new Thread(() -> {
            Message message = Message.obtain(null, ServiceConstants.CONVERT_FMD_SYNC, 0, 0);

            Bundle bundle = new Bundle();
            bundle.putParcelable("FP_BITMAP", inputImage);
            bundle.putString("FP_FORMAT", formatFmdName(format));
            message.setData(bundle);
            this.sendOrQueueMessage(message, new Messenger(this.genericWorker.getHandler()));
        });

        t.start();

        try {
            this.convertToFmdLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "convertToFMDSync(): Unable to wait 'timeout' period.");
        }

        try {
            t.join();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "convertToFMDSync(): Unable to wait for Thread to finish.");
        }

        if (this.convertToFmdResponse == null) {
            this.convertToFmdResponse = new ConvertToFMDSyncResponse(ResultCode.FAIL);
        }

        return this.convertToFmdResponse;
    }

    /**
     * Same as the bitmap overload, but with WSQ bytes as input. It uses the same latch and
     * response fields.
     */
    @Override
    public ConvertToFMDSyncResponse convertToFMDSync(final byte[] wsqArray,
                                                     final FMDFormat format,
                                                     int timeout) {

        this.convertToFmdLatch = new CountDownLatch(1);
        this.convertToFmdResponse = null;

        Thread t = new Thread(() -> {
            Message message = Message.obtain(null, ServiceConstants.CONVERT_FMD_SYNC, 0, 0);

            Bundle bundle = new Bundle();
            bundle.putByteArray("WSQ_ARRAY", wsqArray);
            bundle.putString("FP_FORMAT", formatFmdName(format));
            message.setData(bundle);
            this.sendOrQueueMessage(message, new Messenger(this.genericWorker.getHandler()));
        });

        t.start();

        try {
            this.convertToFmdLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "convertToFMDSync(): Unable to wait 'timeout' period.");
        }

        try {
            t.join();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "convertToFMDSync(): Unable to wait for Thread to finish.");
        }

        if (this.convertToFmdResponse == null) {
            this.convertToFmdResponse = new ConvertToFMDSyncResponse(ResultCode.FAIL);
        }

        return this.convertToFmdResponse;
    }

    /**
     * Both templates travel with the format name. The reply's FP_SCORE float reaches
     * onCompareFmdResult.
     */
    @Override
    public void compareFMD(byte[] FMDOne,
                           byte[] FMDTwo,
                           FMDFormat format,
                           OnCompareFMDListener listener) {
        this.compareFmdListener = listener;

        Message message = Message.obtain(null, ServiceConstants.COMPARE_FMD, 0, 0);

        Bundle bundle = new Bundle();
        bundle.putByteArray("FMD_DATA_1", FMDOne);
        bundle.putByteArray("FMD_DATA_2", FMDTwo);
        bundle.putString("FP_FORMAT", formatFmdName(format));

        message.setData(bundle);
        this.sendMessageToService(message);
    }

    /**
     * Blocks for up to timeout milliseconds. It returns the score from onCompareFmdSyncResponse,
     * or FAIL with a score of 0.0.
     */
    @Override
    public CompareFMDSyncResponse compareFMDSync(final byte[] FMDOne,
                                                 final byte[] FMDTwo,
                                                 final FMDFormat format,
                                                 int timeout) {
        this.compareFmdLatch = new CountDownLatch(1);
        this.compareFmdResponse = null;

        Thread t = new Thread(() -> {
            Message message = Message.obtain(null, ServiceConstants.COMPARE_FMD_SYNC, 0, 0);

            Bundle bundle = new Bundle();
            bundle.putByteArray("FMD_DATA_1", FMDOne);
            bundle.putByteArray("FMD_DATA_2", FMDTwo);
            bundle.putString("FP_FORMAT", formatFmdName(format));

            message.setData(bundle);
            this.sendOrQueueMessage(message, new Messenger(this.genericWorker.getHandler()));
        });

        t.start();

        try {
            this.compareFmdLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "compareFMDSync(): Unable to wait 'timeout' period.");
        }

        try {
            t.join();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "compareFMDSync(): Unable to wait for Thread to finish.");
        }

        if (this.compareFmdResponse == null) {
            this.compareFmdResponse = new CompareFMDSyncResponse(ResultCode.FAIL, 0.0F);
        }

        return this.compareFmdResponse;
    }

    @Override
    public void readMRZ(final OnMRZReaderListener listener) {
        // Replaces any listener given to registerOnMRZReaderListener, because both write the same
        // field.
        this.mrzReaderListener = listener;
        Message message = Message.obtain(null, ServiceConstants.READ_MRZ, 0, 0);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Override
    public void openMRZ(final MRZStatusListener listener) {
        // The status listener gets the open result and the close result. onMrzClosed and
        // notifyAllReadersClosed then clear it.
        this.mrzStatusListener = listener;
        Message message = Message.obtain(null, ServiceConstants.OPEN_MRZ, 0, 0);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Override
    public void closeMRZ() {
        Message message = Message.obtain(null, ServiceConstants.CLOSE_MRZ, 0, 0);
        Bundle bundle = new Bundle();
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Override
    public void setPreferences(String key, String value, PreferencesListener listener) {

        // Set and get share one listener field and one reply handler, so results of overlapping
        // preference calls both go to whichever listener was stored last.
        this.preferencesListener = listener;

        Message message = Message.obtain(null, ServiceConstants.SET_PREFERENCES, 0, 0);

        Bundle bundle = new Bundle();
        bundle.putString("PREFERENCES_KEY", key);
        bundle.putString("PREFERENCES_VALUE", value);
        message.setData(bundle);

        // The reply to SET_PREFERENCES and GET_PREFERENCES goes through onPreferencesResult, which
        // reads the key and value back from the Bundle.
        this.sendMessageToService(message);
    }

    @Override
    public void getPreferences(final String key, final PreferencesListener listener) {
        this.preferencesListener = listener;
        Message message = Message.obtain(null, ServiceConstants.GET_PREFERENCES, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("PREFERENCES_KEY", key);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Override
    public void ePassportOpenCommand(EPassportReaderStatusListener listener) {
        // The reader status listener receives the open result and the close result. It is not
        // cleared after closing.
        this.ePassportReaderStatusListener = listener;
        this.sendMessageToService(Message.obtain(null, ServiceConstants.EPASS_CARD_OPEN, 0, 0));
    }

    @Override
    public void ePassportCloseCommand() {
        this.sendMessageToService(Message.obtain(null, ServiceConstants.EPASS_CARD_CLOSE, 0, 0));
    }

    @Override
    public void ePassportCommand(final ApduCommand APDU, boolean protocolT0T1,
                                 final OnEPassportCommandListener listener) {
        // The reply goes to onEPassportCommandResult with the status bytes and the response data.
        this.ePassportCommandListener = listener;
        Message message = Message.obtain(null, ServiceConstants.EPASS_CARD_COMMAND, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("APDU", APDU);
        bundle.putBoolean("PROTOCOL_T0_T1", protocolT0T1);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Override
    public void readICAODocument(String dateOfBirth,
                                 String documentNumber,
                                 String dateOfExpiry,
                                 ICAODocumentReadListener listener) {
        this.icaoDocumentReadListener = listener;
        // A fresh data holder is created for each read. Later READ_DOCUMENT replies fill it one
        // data group at a time, so results from an earlier read are not kept.
        this.icaoData = new ICAODocumentData();

        Message message = Message.obtain(null, ServiceConstants.READ_DOCUMENT, 0, 0);

        Bundle bundle = new Bundle();
        // The values go under fixed key names, and their order in the Bundle differs from the
        // parameter order.
        bundle.putString("DOCUMENT_NUMBER", documentNumber);
        bundle.putString("DATE_OF_BIRTH", dateOfBirth);
        bundle.putString("EXPIRATION", dateOfExpiry);
        message.setData(bundle);

        this.sendMessageToService(message);
    }

    @Override
    public void compressToWSQ(String absFilePath,
                              float bitrate,
                              OnCompressToWSQListener listener) {

        this.compressWsqListener = listener;

        // The accepted bitrate range is 0 to 1 inclusive. For example, 1.5 or -0.1 calls the
        // listener at once with FAIL and a null path, and nothing is sent, while 0.75 is sent.
        if (bitrate < 0 || bitrate > 1) {
            this.compressWsqListener.onConvertToWsq(ResultCode.FAIL, null);
        } else {
            Message message = Message.obtain(null, ServiceConstants.CONVERT_WSQ, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putString("FP_FILEPATH", absFilePath);
            bundle.putFloat("WSQ_BITRATE", bitrate);
            message.setData(bundle);
            this.sendMessageToService(message);
        }
    }

    @Override
    public void decompressWSQ(final String absFilePath,
                              final OnDecompressWSQListener listener) {

        // Both decompressWSQ overloads send DECOMPRESS_WSQ, one with a file path under
        // WSQ_FILEPATH and one with bytes under WSQ_ARRAY. The result can come back in one message
        // or in two parts.
        this.decompressWsqListener = listener;

        Message message = Message.obtain(null, ServiceConstants.DECOMPRESS_WSQ, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString("WSQ_FILEPATH", absFilePath);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Override
    public void decompressWSQ(final byte[] WSQArray,
                              final OnDecompressWSQListener listener) {
        this.decompressWsqListener = listener;

        Message message = Message.obtain(null, ServiceConstants.DECOMPRESS_WSQ, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putByteArray("WSQ_ARRAY", WSQArray);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    /* ************************************* FaceEngine Interface ************************************* */

    @Override
    public void detectFace(Bitmap image, OnDetectFaceListener onDetectFaceListener) {
        // The reply, with a FACE_RECT rectangle, goes to onDetectFaceResult.
        this.detectFaceListener = onDetectFaceListener;
        Message message = Message.obtain(null, ServiceConstants.DETECT, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("FACE_BITMAP", image);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Override
    public void detectFace(byte[] imageBytes,
                           int imageWidth,
                           int imageHeight,
                           OnDetectFaceListener onDetectFaceListener) {
        // Raw image bytes travel with their width and height under separate keys, in place of a
        // Bitmap.
        this.detectFaceListener = onDetectFaceListener;
        Message message = Message.obtain(null, ServiceConstants.DETECT, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putByteArray("FACE_BITMAP_BYTES", imageBytes);
        bundle.putInt("FACE_IMAGE_WIDTH", imageWidth);
        bundle.putInt("FACE_IMAGE_HEIGHT", imageHeight);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Override
    public void analyzeFace(Bitmap image,
                            OnAnalyzeFaceImageListener onAnalyzeFaceImageListener) {
        // The reply goes to onAnalyzeFaceResult, which fills defaults for any field that the reply
        // does not provide.
        this.analyzeFaceListener = onAnalyzeFaceImageListener;
        Message message = Message.obtain(null, ServiceConstants.ANALYZE, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("FACE_BITMAP", image);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Override
    public void analyzeFace(byte[] imageBytes,
                            int imageWidth,
                            int imageHeight,
                            OnAnalyzeFaceImageListener onAnalyzeFaceImageListener) {
        this.analyzeFaceListener = onAnalyzeFaceImageListener;
        Message message = Message.obtain(null, ServiceConstants.ANALYZE, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putByteArray("FACE_BITMAP_BYTES", imageBytes);
        bundle.putInt("FACE_IMAGE_WIDTH", imageWidth);
        bundle.putInt("FACE_IMAGE_HEIGHT", imageHeight);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Override
    public void createFaceTemplate(Bitmap image,
                                   OnCreateFaceTemplateListener onCreateFaceTemplateListener) {
        // The reply carries the template bytes under TEMPLATE.
        this.createFaceTemplateListener = onCreateFaceTemplateListener;
        Message message = Message.obtain(null, ServiceConstants.CREATE_TEMPLATE, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putParcelable("FACE_BITMAP", image);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Override
    public void createFaceTemplate(byte[] imageBytes,
                                   int imageWidth,
                                   int imageHeight,
                                   OnCreateFaceTemplateListener onCreateFaceTemplateListener) {
        this.createFaceTemplateListener = onCreateFaceTemplateListener;
        Message message = Message.obtain(null, ServiceConstants.CREATE_TEMPLATE, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putByteArray("FACE_BITMAP_BYTES", imageBytes);
        bundle.putInt("FACE_IMAGE_WIDTH", imageWidth);
        bundle.putInt("FACE_IMAGE_HEIGHT", imageHeight);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    @Override
    public void compareFace(byte[] templateOne,
                            byte[] templateTwo,
                            OnMatchFaceTemplatesListener onMatchFaceTemplatesListener) {
        // The reply carries an integer MATCH_SCORE.
        this.matchFaceTemplatesListener = onMatchFaceTemplatesListener;
        Message message = Message.obtain(null, ServiceConstants.COMPARE, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putByteArray("TEMPLATE_ONE", templateOne);
        bundle.putByteArray("TEMPLATE_TWO", templateTwo);
        message.setData(bundle);
        this.sendMessageToService(message);
    }

    /**
     * Sends DETECT_SYNC with the reply addressed to genericWorker. It returns the rectangle stored
     * by onDetectFaceSyncResponse, or FAIL with an empty RectF after timeout milliseconds.
     */
    @Override
    public DetectFaceSyncResponse detectFaceSync(final Bitmap image, int timeout) {
        this.detectFaceLatch = new CountDownLatch(1);
        this.detectFaceResponse = null;

        Thread t = new Thread(() -> {
            Message message = Message.obtain(null, ServiceConstants.DETECT_SYNC, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putParcelable("FACE_BITMAP", image);
            message.setData(bundle);
            this.sendOrQueueMessage(message, new Messenger(this.genericWorker.getHandler()));
        });

        t.start();

        try {
            this.detectFaceLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "detectFaceSync(): Unable to wait 'timeout' period.");
        }

        try {
            t.join();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "detectFaceSync(): Unable to wait for Thread to finish.");
        }

        if (this.detectFaceResponse == null) {
            this.detectFaceResponse = new DetectFaceSyncResponse(ResultCode.FAIL, new RectF());
        }

        return this.detectFaceResponse;
    }

    /**
     * Same as the Bitmap overload but with raw bytes and size. Both overloads share one latch and
     * one response field.
     */
    @Override
    public DetectFaceSyncResponse detectFaceSync(final byte[] imageBytes,
                                                 final int imageWidth,
                                                 final int imageHeight,
                                                 int timeout) {

        this.detectFaceLatch = new CountDownLatch(1);
        this.detectFaceResponse = null;

        Thread t = new Thread(() -> {
            Message message = Message.obtain(null, ServiceConstants.DETECT_SYNC, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putByteArray("FACE_BITMAP_BYTES", imageBytes);
            bundle.putInt("FACE_IMAGE_WIDTH", imageWidth);
            bundle.putInt("FACE_IMAGE_HEIGHT", imageHeight);
            message.setData(bundle);
            this.sendOrQueueMessage(message, new Messenger(this.genericWorker.getHandler()));
        });

        t.start();

        try {
            this.detectFaceLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "detectFaceSync(): Unable to wait 'timeout' period.");
        }

        try {
            t.join();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "detectFaceSync(): Unable to wait for Thread to finish.");
        }

        if (this.detectFaceResponse == null) {
            this.detectFaceResponse = new DetectFaceSyncResponse(ResultCode.FAIL, new RectF());
        }

        return this.detectFaceResponse;
    }

    /**
     * Blocks for up to timeout milliseconds. It returns the analysis built by
     * onAnalyzeFaceSyncResponse, or FAIL with no analysis data.
     */
    @Override
    public AnalyzeFaceSyncResponse analyzeFaceSync(final Bitmap image, int timeout) {

        this.analyzeFaceLatch = new CountDownLatch(1);
        this.analyzeFaceResponse = null;

        Thread t = new Thread(() -> {
            Message message = Message.obtain(null, ServiceConstants.ANALYZE_SYNC, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putParcelable("FACE_BITMAP", image);
            message.setData(bundle);
            this.sendOrQueueMessage(message, new Messenger(this.genericWorker.getHandler()));
        });

        t.start();

        try {
            this.analyzeFaceLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "analyzeFaceSync(): Unable to wait 'timeout' period.");
        }

        try {
            t.join();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "analyzeFaceSync(): Unable to wait for Thread to finish.");
        }

        if (this.analyzeFaceResponse == null) {
            this.analyzeFaceResponse = new AnalyzeFaceSyncResponse(ResultCode.FAIL);
        }

        return this.analyzeFaceResponse;
    }

    /**
     * Raw-bytes version of analyzeFaceSync, sharing its latch and response field.
     */
    @Override
    public AnalyzeFaceSyncResponse analyzeFaceSync(final byte[] imageBytes,
                                                   final int imageWidth,
                                                   final int imageHeight,
                                                   int timeout) {

        this.analyzeFaceLatch = new CountDownLatch(1);
        this.analyzeFaceResponse = null;

        Thread t = new Thread(() -> {
            Message message = Message.obtain(null, ServiceConstants.ANALYZE_SYNC, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putByteArray("FACE_BITMAP_BYTES", imageBytes);
            bundle.putInt("FACE_IMAGE_WIDTH", imageWidth);
            bundle.putInt("FACE_IMAGE_HEIGHT", imageHeight);
            message.setData(bundle);
            this.sendOrQueueMessage(message, new Messenger(this.genericWorker.getHandler()));
        });

        t.start();

        try {
            this.analyzeFaceLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "analyzeFaceSync(): Unable to wait 'timeout' period.");
        }

        try {
            t.join();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "analyzeFaceSync(): Unable to wait for Thread to finish.");
        }

        if (this.analyzeFaceResponse == null) {
            this.analyzeFaceResponse = new AnalyzeFaceSyncResponse(ResultCode.FAIL);
        }

        return this.analyzeFaceResponse;
    }

    /**
     * Returns the template from onCreateFaceTemplateSyncResponse, or FAIL when no reply arrived in
     * time.
     */
    @Override
    public CreateFaceTemplateSyncResponse createFaceTemplateSync(final Bitmap image, int timeout) {

        this.createFaceTemplateLatch = new CountDownLatch(1);
        this.createFaceTemplateResponse = null;

        Thread t = new Thread(() -> {
            Message message = Message.obtain(null, ServiceConstants.CREATE_TEMPLATE_SYNC, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putParcelable("FACE_BITMAP", image);
            message.setData(bundle);
            this.sendOrQueueMessage(message, new Messenger(this.genericWorker.getHandler()));
        });

        t.start();

        try {
            this.createFaceTemplateLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "createFaceTemplateSync(): Unable to wait 'timeout' period.");
        }

        try {
            t.join();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "createFaceTemplateSync(): Unable to wait for Thread to finish.");
        }

        if (this.createFaceTemplateResponse == null) {
            this.createFaceTemplateResponse = new CreateFaceTemplateSyncResponse(ResultCode.FAIL);
        }

        return this.createFaceTemplateResponse;
    }

    /**
     * Raw-bytes version of createFaceTemplateSync, sharing its latch and response field.
     */
    @Override
    public CreateFaceTemplateSyncResponse createFaceTemplateSync(final byte[] imageBytes,
                                                                 final int imageWidth,
                                                                 final int imageHeight,
                                                                 int timeout) {

        this.createFaceTemplateLatch = new CountDownLatch(1);
        this.createFaceTemplateResponse = null;

        Thread t = new Thread(() -> {
            Message message = Message.obtain(null, ServiceConstants.CREATE_TEMPLATE_SYNC, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putByteArray("FACE_BITMAP_BYTES", imageBytes);
            bundle.putInt("FACE_IMAGE_WIDTH", imageWidth);
            bundle.putInt("FACE_IMAGE_HEIGHT", imageHeight);
            message.setData(bundle);
            this.sendOrQueueMessage(message, new Messenger(this.genericWorker.getHandler()));
        });

        t.start();

        try {
            this.createFaceTemplateLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "createFaceTemplateSync(): Unable to wait 'timeout' period.");
        }

        try {
            t.join();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "createFaceTemplateSync(): Unable to wait for Thread to finish.");
        }

        if (this.createFaceTemplateResponse == null) {
            this.createFaceTemplateResponse = new CreateFaceTemplateSyncResponse(ResultCode.FAIL);
        }

        return this.createFaceTemplateResponse;
    }

    /**
     * Returns the score stored by onCompareFaceSyncResponse, or FAIL with score 0 after timeout
     * milliseconds.
     */
    @Override
    public CompareFaceSyncResponse compareFaceSync(final byte[] templateOne,
                                                   final byte[] templateTwo,
                                                   int timeout) {

        this.compareFaceLatch = new CountDownLatch(1);
        this.compareFaceResponse = null;

        Thread t = new Thread(() -> {
            Message message = Message.obtain(null, ServiceConstants.COMPARE_SYNC, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putByteArray("TEMPLATE_ONE", templateOne);
            bundle.putByteArray("TEMPLATE_TWO", templateTwo);
            message.setData(bundle);
            this.sendOrQueueMessage(message, new Messenger(this.genericWorker.getHandler()));
        });

        t.start();

        try {
            this.compareFaceLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "compareFaceSync(): Unable to wait 'timeout' period.");
        }

        try {
            t.join();
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "compareFaceSync(): Unable to wait for Thread to finish.");
        }

        if (this.compareFaceResponse == null) {
            this.compareFaceResponse = new CompareFaceSyncResponse(ResultCode.FAIL, 0);
        }

        return this.compareFaceResponse;
    }

    /* ********************************* BiometricDatabase Interface ********************************* */

    @Override
    public void enroll(int ID,
                       FingerprintRecord finger,
                       FaceRecord face,
                       IrisRecord iris,
                       OnEnrollCallback callback) {
        // Before the configuration reply creates requestDispatcher, this returns without calling
        // the callback.
        if (this.requestDispatcher != null) {
            // The single records are wrapped into one-element arrays so that the array form of
            // DatabaseManager.enroll can be used. A null record stays null and is not wrapped.
            FingerprintRecord[] fingerPrintRecords = null;
            if (finger != null) {
                fingerPrintRecords = new FingerprintRecord[1];
                fingerPrintRecords[0] = finger;
            }

            IrisRecord[] irisRecords = null;
            if (iris != null) {
                irisRecords = new IrisRecord[1];
                irisRecords[0] = iris;
            }
            this.requestDispatcher.enroll(ID, fingerPrintRecords, face, irisRecords, callback);
        }
    }

    @Override
    public void enroll(int ID,
                       FingerprintRecord[] fingers,
                       FaceRecord face,
                       IrisRecord[] irises,
                       OnEnrollCallback callback) {
        if (this.requestDispatcher != null) {
            // Passes the arrays through as given. Nothing happens when requestDispatcher is null.
            this.requestDispatcher.enroll(ID, fingers, face, irises, callback);
        }
    }

    @Override
    public void read(int ID,
                     OnReadCallback callback) {
        if (this.requestDispatcher != null) {
            // The read result reaches the callback through DatabaseManager once its reply passes
            // through dispatchMessage.
            this.requestDispatcher.read(ID, callback);
        }
    }

    @Override
    public void verify(int ID,
                       FingerprintRecord finger,
                       FaceRecord face,
                       IrisRecord iris,
                       OnVerifyCallback callback) {
        if (this.requestDispatcher != null) {
            // Wraps single records the same way enroll does, and passes null on when a record is
            // absent.
            FingerprintRecord[] fingerPrintRecords = null;
            if (finger != null) {
                fingerPrintRecords = new FingerprintRecord[1];
                fingerPrintRecords[0] = finger;
            }

            IrisRecord[] irisRecords = null;
            if (iris != null) {
                irisRecords = new IrisRecord[1];
                irisRecords[0] = iris;
            }
            this.requestDispatcher.verify(ID, fingerPrintRecords, face, irisRecords, callback);
        }
    }

    @Override
    public void verify(int ID,
                       FingerprintRecord[] fingers,
                       FaceRecord face,
                       IrisRecord[] irises,
                       OnVerifyCallback callback) {
        if (this.requestDispatcher != null) {
            this.requestDispatcher.verify(ID, fingers, face, irises, callback);
        }
    }

    @Override
    public void match(FingerprintRecord finger,
                      FaceRecord face,
                      IrisRecord iris,
                      OnMatchCallback callback) {
        if (this.requestDispatcher != null) {
            FingerprintRecord[] fingerPrintRecords = null;
            if (finger != null) {
                fingerPrintRecords = new FingerprintRecord[1];
                fingerPrintRecords[0] = finger;
            }

            IrisRecord[] irisRecords = null;
            if (iris != null) {
                irisRecords = new IrisRecord[1];
                irisRecords[0] = iris;
            }
            // Match takes no ID. Single records are wrapped into one-element arrays, as in enroll
            // and verify.
            this.requestDispatcher.match(fingerPrintRecords, face, irisRecords, callback);
        }
    }

    @Override
    public void match(FingerprintRecord[] fingers,
                      FaceRecord face,
                      IrisRecord[] irises,
                      OnMatchCallback callback) {
        if (this.requestDispatcher != null) {
            this.requestDispatcher.match(fingers, face, irises, callback);
        }
    }

    @Override
    public void delete(int ID,
                       OnDeleteCallback callback) {
        if (this.requestDispatcher != null) {
            // Does nothing before requestDispatcher exists.
            this.requestDispatcher.delete(ID, callback);
        }
    }

    // ****************************************** Classes ********************************************

    private static class MessageHandler extends Handler {

        /**
         * A weak reference lets the manager be collected even while this handler is still
         * referenced, for example through the messenger handed to the service.
         */
        private final WeakReference<BiometricsManager> managerRef;

        MessageHandler(BiometricsManager biometricsManager) {
            this.managerRef = new WeakReference<>(biometricsManager);
        }

        @Override
        public void handleMessage(Message msg) {

            // Messages that arrive after the manager has been collected are ignored.
            if (msg == null || this.managerRef.get() == null) {
                return;
            }

            // Runs on the thread whose Looper built this handler, which is the thread that
            // constructed the manager.
            this.managerRef.get().dispatchMessage(msg);
        }
    }

    /**
     * A thread with its own Looper whose handler receives sync replies, so the thread blocked in a
     * sync call is not the one that must run the reply handler.
     */
    private static class WorkerThread extends Thread {

        private final WeakReference<BiometricsManager> managerRef;

        /**
         * Assigned in run(), so it stays null until the thread has started and reached that
         * assignment.
         */
        private Handler handler;

        private WorkerThread(BiometricsManager manager) {
            this.managerRef = new WeakReference<>(manager);
        }

        private Handler getHandler() {
            return this.handler;
        }

        @Override
        @SuppressLint("HandlerLeak")
        public void run() {
            // Looper.prepare must come before the Handler is built, because the no-argument
            // Handler constructor binds to the current thread's Looper.
            Looper.prepare();
            this.handler = new Handler() {

                @Override
                public void handleMessage(Message message) {
                    if (message == null) {
                        return;
                    }
                    // Sync replies go straight to dispatchSyncMessage on this worker thread, which
                    // writes the response field and counts down the latch.
                    managerRef.get().dispatchSyncMessage(message);
                }
            };
            // loop() processes messages until the Looper quits, so the thread lives for as long as
            // its loop runs.
            Looper.loop();
        }
    }

    /* ************************** Response(s) Handler Methods **************************** */

    private void dispatchMessage(Message msg) {

        if (msg == null) {
            return;
        }

        // When a DatabaseManager exists, database reply codes go to it. Before then, such replies
        // fall through to the switch below.
        if (DatabaseManager.isDatabaseOpCode(msg.what) && requestDispatcher != null) {
            requestDispatcher.handleMessage(msg);
        } else {

            switch (msg.what) {
                case ServiceConstants.GET_CONFIGURATION:
                    // The configuration reply fills the capability fields and fires onInitialized.
                    this.onServiceInfo(msg);
                    break;

                case ServiceConstants.CONVERT_FMD: {
                    this.onConvertToFmdResult(msg);
                }
                break;

                case ServiceConstants.COMPARE_FMD: {
                    this.onCompareFmdResult(msg);
                }
                break;

                case ServiceConstants.GRAB_FINGERPRINT:
                    this.onFingerprintGrabbedResult(msg);
                    break;

                case ServiceConstants.GET_FINGER_QUALITY:
                    this.onFingerQualityResult(msg);
                    break;

                case ServiceConstants.BC_CONVERT_FMD_TO_CCF:
                    this.onFmdToCcfResult(msg);
                    break;

                case ServiceConstants.BC_CONVERT_CCF_TO_FMD:
                    this.onCcfToFmdResult(msg);
                    break;

                case ServiceConstants.CONVERT_WSQ:
                    this.onConvertToWsqResult(msg);
                    break;

                case ServiceConstants.DECOMPRESS_WSQ:
                    this.onDecompressWsqResult(msg);
                    break;

                case ServiceConstants.OPEN_FINGERPRINT:
                    this.onOpenFingerprintReaderResult(msg);
                    break;

                case ServiceConstants.CLOSE_FINGERPRINT:
                    this.onCloseFingerprintReaderResult(msg);
                    break;

                case ServiceConstants.CAPTURE_IRISES:
                    this.onIrisesCapturedResult(msg);
                    break;

                case ServiceConstants.CLOSE_IRIS:
                    this.onCloseIrisScannerResult(msg);
                    break;

                case ServiceConstants.GET_PREFERENCES:
                // Both preference codes share one reply handler, which reports the key and value
                // found in the Bundle.
                case ServiceConstants.SET_PREFERENCES:
                    this.onPreferencesResult(msg);
                    break;

                case ServiceConstants.CARD_OPEN_COMMAND:
                    this.onCardReaderOpened(msg);
                    break;

                case ServiceConstants.CARD_COMMAND:
                    this.onCardCommandResult(msg);
                    break;

                case ServiceConstants.CARD_CLOSE_COMMAND:
                    this.onCardReaderClosed(msg);
                    break;

                // Card status changes arrive without being requested and go to the listener
                // registered with registerCardStatusListener.
                case ServiceConstants.CARD_STATUS_CHANGE:
                    this.onCardStatusMessage(msg);
                    break;

                case ServiceConstants.READ_NFC:
                    this.onEktpCardRead(msg);
                    break;

                case ServiceConstants.OPEN_MRZ:
                    this.onMrzOpened(msg);
                    break;

                case ServiceConstants.READ_MRZ:
                    this.onMrzRead(msg);
                    break;

                case ServiceConstants.CLOSE_MRZ:
                    this.onMrzClosed(msg);
                    break;

                case ServiceConstants.MRZ_STATUS_CHANGE:
                    this.onMrzStatusMessage(msg);
                    break;

                case ServiceConstants.EPASS_CARD_OPEN:
                    this.onEPassportReaderOpened(msg);
                    break;

                case ServiceConstants.EPASS_CARD_COMMAND:
                    this.onEPassportCommandResult(msg);
                    break;

                case ServiceConstants.EPASS_CARD_CLOSE:
                    this.onEPassportReaderClosed(msg);
                    break;

                case ServiceConstants.SCARD_STATUS_CHANGE:
                    this.onEPassportStatusMessage(msg);
                    break;

                // Screen turned off.
                case ServiceConstants.SCREEN_OFF:
                    // SCREEN_OFF and SYSTEM_OFF arrive here as message codes. getCloseReasonCode
                    // also reads the same constants from arg2 of close replies.
                    this.notifyAllReadersClosed(CloseReasonCode.SCREEN_OFF);
                    break;

                // System powered off.
                case ServiceConstants.SYSTEM_OFF:
                    this.notifyAllReadersClosed(CloseReasonCode.SYSTEM_OFF);
                    break;

                case ServiceConstants.READ_DOCUMENT:
                    // READ_DOCUMENT replies arrive once per data group during an ePassport read.
                    this.onIcaoDocumentResult(msg);
                    break;

                case ServiceConstants.DETECT: {
                    this.onDetectFaceResult(msg);
                }
                break;

                case ServiceConstants.ANALYZE: {
                    this.onAnalyzeFaceResult(msg);
                }
                break;

                case ServiceConstants.CREATE_TEMPLATE: {
                    this.onCreateFaceTemplateResult(msg);
                }
                break;

                case ServiceConstants.COMPARE: {
                    this.onMatchFaceTemplatesResult(msg);
                }
                break;

                // Codes that match no case, including sync codes that reach the main handler, are
                // ignored.
                default:
                    break;
            }
        }
    }

    /**
     * Runs on a WorkerThread. Each handler stores a response or flag and then counts down the
     * matching latch. Codes that match no case are dropped.
     */
    private void dispatchSyncMessage(Message message) {

        switch (message.what) {
            case ServiceConstants.COMPARE_FMD_SYNC: {
                this.onCompareFmdSyncResponse(message);
            }
            break;

            case ServiceConstants.BC_CONVERT_FMD_TO_CCF_SYNC: {
                this.onFmdToCcfSyncResponse(message);
            }
            break;

            case ServiceConstants.BC_CONVERT_CCF_TO_FMD_SYNC: {
                this.onCcfToFmdSyncResponse(message);
            }
            break;

            case ServiceConstants.CONVERT_FMD_SYNC: {
                this.onConvertToFmdSyncResponse(message);
            }
            break;

            case ServiceConstants.GRAB_FINGERPRINT_SYNC:
                // Fingerprint sync replies may need two messages before the latch is released, and
                // onFingerprintResult keeps the first half between them.
                this.onFingerprintResult(message);
                break;

            case ServiceConstants.CARD_SYNC_COMMAND:
                this.onCardCommandSyncResponse(message);
                break;

            case ServiceConstants.CARD_CONNECT_SYNC:
                this.onCardConnectResult(message);
                break;

            case ServiceConstants.CARD_DISCONNECT_SYNC:
                this.onCardDisconnectResult(message);
                break;

            case ServiceConstants.DETECT_SYNC: {
                this.onDetectFaceSyncResponse(message);
            }
            break;

            case ServiceConstants.ANALYZE_SYNC: {
                this.onAnalyzeFaceSyncResponse(message);
            }
            break;

            case ServiceConstants.CREATE_TEMPLATE_SYNC: {
                this.onCreateFaceTemplateSyncResponse(message);
            }
            break;

            case ServiceConstants.COMPARE_SYNC: {
                this.onCompareFaceSyncResponse(message);
            }
            break;

            default:
                break;
        }
    }

    /* ************************************** FaceEngine **************************************** */

    private void onDetectFaceResult(Message response) {
        // Returns without reading the reply if no listener was registered.
        if (this.detectFaceListener == null) {
            return;
        }

        // The result comes from arg1 through getResultCode. OK and INTERMEDIATE map to their own
        // values, and every other code maps to FAIL.
        ResultCode resultCode = this.getResultCode(response);

        RectF face = null;

        Bundle data = response.getData();
        if (data != null) {
            // The rectangle is null when the Bundle lacks FACE_RECT.
            face = data.getParcelable("FACE_RECT");
        }

        this.detectFaceListener.onDetectFace(resultCode, face);
    }

    private void onAnalyzeFaceResult(Message response) {
        if (this.analyzeFaceListener == null) {
            return;
        }

        // Defaults are reported when the result is not OK or the reply has no Bundle. Here age
        // defaults to -1, while the sync handler uses 0.
        RectF face = new RectF();
        ArrayList landmark5 = new ArrayList<>();
        ArrayList landmark68 = new ArrayList<>();
        float[] headPoseEstimation = new float[]{};
        // Three slots, which stay null unless HEAD_POSE_DIRECTION is present.
        HeadPoseDirection[] headPoseDirection = new HeadPoseDirection[3];
        Gender gender = Gender.UNKNOWN;
        int age = -1;
        Emotion dominantEmotion = Emotion.UNKNOWN;
        boolean hasGlasses = false;
        int imageQuality = 0;

        ResultCode resultCode = this.getResultCode(response);
        if (resultCode == ResultCode.OK) {
            Bundle data = response.getData();
            if (data != null) {
                face = data.getParcelable("FACE_RECT");
                landmark5 = data.getParcelableArrayList("FACE_LANDMARK5");
                landmark68 = data.getParcelableArrayList("FACE_LANDMARK68");
                headPoseEstimation = data.getFloatArray("HEAD_POSE_ESTIMATION");

                // The array must hold at least three entries, because indices 0 to 2 are read
                // without a length check.
                int[] intArray = data.getIntArray("HEAD_POSE_DIRECTION");
                if (intArray != null) {
                    headPoseDirection[0] = HeadPoseDirection.valueOf(intArray[0]);
                    headPoseDirection[1] = HeadPoseDirection.valueOf(intArray[1]);
                    headPoseDirection[2] = HeadPoseDirection.valueOf(intArray[2]);
                }

                int genderValue = data.getInt("GENDER");
                // A gender value of 0 maps straight to UNKNOWN. Any other value is resolved by
                // Gender.valueOf(int).
                if (genderValue == 0) {
                    gender = Gender.UNKNOWN;
                } else {
                    gender = Gender.valueOf(genderValue);
                }

                // Bundle.getInt returns 0 for a missing key, so an OK reply without AGE reports
                // age 0, not -1.
                age = data.getInt("AGE");
                dominantEmotion = Emotion.valueOf(data.getInt("DOMINANT_EMOTION"));
                hasGlasses = data.getBoolean("HAS_GLASSES");
                imageQuality = data.getInt("IMAGE_QUALITY");
            }
        }

        this.analyzeFaceListener.onFaceAnalyzed(
                resultCode, face, landmark5, landmark68, headPoseEstimation, headPoseDirection,
                gender, age, dominantEmotion, hasGlasses, imageQuality
        );
    }

    private void onCreateFaceTemplateResult(Message response) {
        if (this.createFaceTemplateListener == null) {
            return;
        }

        // The empty array is only a default. getByteArray returns null when TEMPLATE is missing,
        // so the listener can receive null.
        byte[] faceTemplate = new byte[]{};
        ResultCode resultCode = this.getResultCode(response);
        Bundle data = response.getData();
        if (data != null) {
            faceTemplate = data.getByteArray("TEMPLATE");
        }

        this.createFaceTemplateListener.onCreateFaceTemplate(resultCode, faceTemplate);
    }

    private void onMatchFaceTemplatesResult(Message response) {
        if (this.matchFaceTemplatesListener == null) {
            return;
        }

        // A reply without a Bundle reports score 0.
        int score = 0;
        ResultCode result = this.getResultCode(response);
        Bundle data = response.getData();
        if (data != null) {
            score = data.getInt("MATCH_SCORE");
        }

        this.matchFaceTemplatesListener.onMatchFaceTemplates(result, score);
    }

    /* *************************************** Service info **************************************** */

    private void onServiceInfo(Message response) {
        // Every configuration value is read from the Bundle without a null check on the Bundle,
        // and each field is overwritten each time a configuration reply arrives.
        Bundle data = response.getData();
        this.serviceVersion = data.getString("VERSION_NAME");
        // VERSION_CODE and FACE_CAMERA are read and then discarded.
        data.getInt("VERSION_CODE");
        this.deviceId = data.getString("DEVICE_ID");
        this.productName = data.getString("PRODUCT_NAME");
        this.cardReaderPresent = data.getBoolean("CARD");
        this.fingerprintScannerPresent = data.getBoolean("FINGERPRINT_SCANNER");
        data.getBoolean("FACE_CAMERA");
        this.usbCameraPresent = data.getBoolean("USB_CAMERA");
        this.usbFileAccessPresent = data.getBoolean("USB_FILE_ACCESS");
        this.irisScannerPresent = data.getBoolean("IRIS_SCANNER");
        this.nfcCardPresent = data.getBoolean("NFC_CARD");
        this.mrzReaderPresent = data.getBoolean("MRZ_READER");
        // These calls use the standard String-based enum valueOf, which requires the service's
        // text to match an enum constant's name exactly.
        this.deviceFamily = DeviceFamily.valueOf(data.getString("DEVICE_FAMILY"));
        this.deviceType = DeviceType.valueOf(data.getString("DEVICE_TYPE"));

        String type = data.getString("FINGERPRINT_SCANNER_TYPE");
        // Reset before the switch, so text that matches no case, or a missing key, leaves the type
        // at NONE. For example, "FAP45" maps to FAP45, and any other text maps to NONE.
        this.fingerprintScannerType = FingerprintScannerType.NONE;
        if (type != null) {
            switch (type) {
                case "FAP10":
                    this.fingerprintScannerType = FingerprintScannerType.FAP10;
                    break;

                case "FAP20":
                    this.fingerprintScannerType = FingerprintScannerType.FAP20;
                    break;

                case "FAP30":
                    this.fingerprintScannerType = FingerprintScannerType.FAP30;
                    break;

                case "FAP45":
                    this.fingerprintScannerType = FingerprintScannerType.FAP45;
                    break;

                case "FAP50":
                    this.fingerprintScannerType = FingerprintScannerType.FAP50;
                    break;

                default:
                    break;
            }
        }

        this.fmdMatcherPresent = data.getBoolean("FMD_MATCHER");

        // onInitialized fires only when a listener is present. It reports OK, the service version
        // and a fixed literal. A new DatabaseManager replaces any earlier one after each such
        // callback.
        if (this.initializedListener != null) {
            this.initializedListener.onInitialized(
                    ResultCode.OK, this.serviceVersion, "1.20.0"
            );

            this.requestDispatcher = new DatabaseManager(this);
        }
    }

    private void onPreferencesResult(Message response) {
        if (this.preferencesListener == null) {
            return;
        }

        ResultCode resultCode = this.getResultCode(response);
        // A reply without a Bundle passes null for both key and value.
        String key = null, value = null;
        Bundle data = response.getData();
        if (data != null) {
            key = data.getString("PREFERENCES_KEY");
            value = data.getString("PREFERENCES_VALUE");
        }

        this.preferencesListener.onPreferences(resultCode, key, value);
    }

    private void onCardReaderOpened(Message response) {
        if (this.cardReaderListener != null) {
            ResultCode resultCode = this.getResultCode(response);
            // The card reader listener is kept after a successful open, so it can later receive
            // command-related closes and system closes.
            this.cardReaderListener.onCardReaderOpen(resultCode);
        }
    }

    private void onCardCommandResult(Message response) {
        // The message is checked for null here before the listener is used.
        if (this.cardCommandListener == null || response == null) {
            return;
        }

        ResultCode resultCode = this.getResultCode(response);
        byte[] data = null;
        // The status bytes default to 0 when the Bundle is missing, and Bundle.getByte also
        // returns 0 for absent keys.
        byte sw1 = 0, sw2 = 0;

        Bundle responseBundle = response.getData();
        if (responseBundle != null) {
            data = responseBundle.getByteArray("data");
            sw1 = responseBundle.getByte("sw1");
            sw2 = responseBundle.getByte("sw2");
        }

        this.cardCommandListener.onCardCommandComplete(resultCode, sw1, sw2, data);
    }

    private void onCardStatusMessage(Message response) {
        // Status changes without a Bundle are dropped instead of reported with default values.
        Bundle data = response.getData();
        if (data != null) {
            String ATR_string = data.getString("CARD_ATR");
            int previousStatus = data.getInt("CARD_PREVIOUS_STATUS");
            int currentStatus = data.getInt("CARD_CURRENT_STATUS");
            this.notifyCardStatus(ATR_string, previousStatus, currentStatus);
        }
    }

    private void notifyCardStatus(String ATR_string, int previousStatus, int currentStatus) {
        if (this.cardStatusListener != null) {
            this.cardStatusListener.onCardStatusChange(ATR_string, previousStatus, currentStatus);
        }
    }

    private void onCardReaderClosed(Message response) {
        if (this.cardReaderListener != null) {
            ResultCode resultCode = this.getResultCode(response);
            CloseReasonCode reasonCode = this.getCloseReasonCode(response);
            this.cardReaderListener.onCardReaderClosed(resultCode, reasonCode);
            // Cleared after notifying, so later close messages are ignored until cardOpenCommand
            // registers a listener again.
            this.cardReaderListener = null;
        }
    }

    private void onFingerprintGrabbedResult(Message response) {
        // The grab methods set one of these five fields, and the reply is processed only if at
        // least one of them is still set.
        if (this.fingerprintGrabbedListener == null
                && this.fingerprintGrabbedFullListener == null
                && this.fingerprintGrabbedWsqListener == null
                && this.fingerprintGrabbedRawListener == null
                && this.multiFingerprintGrabbedListener == null) {
            return;
        }

        ResultCode resultCode = this.getResultCode(response);
        String filePath = null, status = null, filePathWsq = null;
        String strFilePaths[] = null;
        // Starts as an empty string, but becomes null when the Bundle lacks FP_RAW_IMAGE_HINT.
        // Every later test checks for null before comparing.
        String rawImgHint = "";
        Bitmap imgBmp = null;
        Bitmap imgBmpArray[] = null;
        byte[] iso = null, isoLeft = null, isoRight = null, rawImagePack = null;
        int nfiqScore = -1;

        Bundle data = response.getData();

        if (data != null) {
            status = data.getString("FP_HINT");
            imgBmp = data.getParcelable("FP_BITMAP");
            // The parcelable array is copied into a Bitmap array by casting each element. An empty
            // or missing array leaves imgBmpArray null.
            Parcelable[] parcelableArray = data.getParcelableArray("FP_BITMAP_ARRAY");
            if (parcelableArray != null && parcelableArray.length > 0) {
                imgBmpArray = new Bitmap[parcelableArray.length];
                for (int i = 0; i < imgBmpArray.length; i++) {
                    imgBmpArray[i] = (Bitmap) parcelableArray[i];
                }
            }
            iso = data.getByteArray("FP_ISO");
            isoLeft = data.getByteArray("FP_ISO_FINGER1");
            isoRight = data.getByteArray("FP_ISO_FINGER2");
            filePath = data.getString("FP_FILEPATH");
            strFilePaths = data.getStringArray("FP_FILEPATH_ARRAY");
            filePathWsq = data.getString("WSQ_FILEPATH");
            // getInt returns 0 when the key is absent, so nfiqScore stays -1 only when the reply
            // has no Bundle at all.
            nfiqScore = data.getInt("NFIQ_SCORE_DATA");

            rawImagePack = data.getByteArray("FP_RAW_IMAGE");
            rawImgHint = data.getString("FP_RAW_IMAGE_HINT");

            // Halves of a split raw image are stored in fields, because the two halves arrive in
            // separate messages.
            if (rawImgHint != null && rawImgHint.equalsIgnoreCase("FP_RAW_IMAGE_1")) {
                this.rawImagePartOne = data.getByteArray("FP_RAW_IMAGE");
            }

            if (rawImgHint != null && rawImgHint.equalsIgnoreCase("FP_RAW_IMAGE_2")) {
                this.rawImagePartTwo = data.getByteArray("FP_RAW_IMAGE");
            }

        }

        if (this.fingerprintGrabbedFullListener != null) {
            Bitmap fingerBitmapLeft = null;
            Bitmap fingerBitmapRight = null;
            String filePathLeft = null;
            String filePathRight = null;

            if (imgBmpArray != null) {
                // Two or more bitmaps give left and right. Exactly one gives only left.
                // imgBmpArray is never empty here, because the copy above only creates it for a
                // non-empty array.
                if (imgBmpArray.length > 1) {
                    fingerBitmapLeft = imgBmpArray[0];
                    fingerBitmapRight = imgBmpArray[1];
                } else {
                    fingerBitmapLeft = imgBmpArray[0];
                }
            }

            // File paths follow the same left and right rule. The length check also covers an
            // empty array.
            if (strFilePaths != null) {
                if (strFilePaths.length > 1) {
                    filePathLeft = strFilePaths[0];
                    filePathRight = strFilePaths[1];
                } else if (strFilePaths.length > 0) {
                    filePathLeft = strFilePaths[0];
                }
            }

            this.fingerprintGrabbedFullListener.onFingerprintGrabbed(
                    resultCode, imgBmp, fingerBitmapLeft, fingerBitmapRight, iso, isoLeft,
                    isoRight, filePath, filePathLeft, filePathRight, status
            );
        }

        if (this.fingerprintGrabbedListener != null) {
            this.fingerprintGrabbedListener.onFingerprintGrabbed(
                    resultCode, imgBmp, iso, filePath, status
            );
        }


        if (this.fingerprintGrabbedRawListener != null) {

            // Single Image Grab uses this partId {FP_RAW_IMAGE}
            if (rawImgHint != null && rawImgHint.equalsIgnoreCase("FP_RAW_IMAGE")) {
                // A single-image reply clears any stored halves, so a later split grab cannot
                // combine stale data.
                this.rawImagePartOne = null;
                this.rawImagePartTwo = null;
                this.fingerprintGrabbedRawListener.onFingerprintGrabbed(
                        resultCode, imgBmp, iso, filePath, rawImagePack, status
                );

                // Double/Split grab happens here
            } else if (this.rawImagePartOne != null && this.rawImagePartTwo != null) {
                // Halves are joined with part one first. For example, a 3-byte first half and a
                // 2-byte second half give 5 bytes, with the second half starting at index 3.
                byte[] responseArrayCopy = new byte[this.rawImagePartOne.length + this.rawImagePartTwo.length];
                System.arraycopy(this.rawImagePartOne, 0, responseArrayCopy, 0, this.rawImagePartOne.length);
                System.arraycopy(this.rawImagePartTwo, 0, responseArrayCopy, this.rawImagePartOne.length, this.rawImagePartTwo.length);

                this.rawImagePartOne = null;
                this.rawImagePartTwo = null;
                this.fingerprintGrabbedRawListener.onFingerprintGrabbed(
                        resultCode, imgBmp, iso, filePath, responseArrayCopy, status
                );
            } else {
                // Reached for the first half alone, or when no raw data exists. The listener then
                // receives this message's FP_RAW_IMAGE bytes, which may be one half or null.
                this.fingerprintGrabbedRawListener.onFingerprintGrabbed(
                        resultCode, imgBmp, iso, filePath, rawImagePack, status
                );
            }

        }

        if (this.fingerprintGrabbedWsqListener != null) {
            this.fingerprintGrabbedWsqListener.onFingerprintGrabbed(
                    resultCode, imgBmp, iso, filePath, filePathWsq, status, nfiqScore
            );
        }

        if (this.multiFingerprintGrabbedListener != null) {
            // The multi-finger listener gets the full bitmap and path arrays without the left and
            // right split.
            this.multiFingerprintGrabbedListener.onFingerprintGrabbed(
                    resultCode, imgBmp, imgBmpArray, filePath, strFilePaths, status
            );
        }
    }

    private void onOpenFingerprintReaderResult(Message response) {
        // The reader status listener is told after the Bundle is read, and the reply is ignored
        // when no status listener is set.
        ResultCode resultCode = this.getResultCode(response);

        String status = null;
        Bundle data = response.getData();
        if (data != null) {
            status = data.getString("FP_HINT");
        }

        if (this.fingerprintReaderStatusListener != null) {
            this.fingerprintReaderStatusListener.onOpenFingerprintReader(resultCode, status);
        }
    }

    /**
     * Every fingerprint listener still set is notified. Each one is cleared only on OK, so after a
     * failed close the listeners stay registered for a later attempt.
     */
    private void onCloseFingerprintReaderResult(Message response) {
        ResultCode resultCode = this.getResultCode(response);
        CloseReasonCode reasonCode = this.getCloseReasonCode(response);

        if (this.fingerprintGrabbedListener != null) {
            this.fingerprintGrabbedListener.onCloseFingerprintReader(resultCode, reasonCode);
            if (resultCode == ResultCode.OK) {
                this.fingerprintGrabbedListener = null;
            }
        }

        if (this.fingerprintGrabbedRawListener != null) {
            this.fingerprintGrabbedRawListener.onCloseFingerprintReader(resultCode, reasonCode);
            if (resultCode == ResultCode.OK) {
                this.fingerprintGrabbedRawListener = null;
            }
        }

        if (this.fingerprintGrabbedWsqListener != null) {
            this.fingerprintGrabbedWsqListener.onCloseFingerprintReader(resultCode, reasonCode);
            if (resultCode == ResultCode.OK) {
                this.fingerprintGrabbedWsqListener = null;
            }
        }

        if (this.fingerprintGrabbedFullListener != null) {
            this.fingerprintGrabbedFullListener.onCloseFingerprintReader(resultCode, reasonCode);
            if (resultCode == ResultCode.OK) {
                this.fingerprintGrabbedFullListener = null;
            }
        }

        if (this.fingerprintReaderStatusListener != null) {
            this.fingerprintReaderStatusListener.onCloseFingerprintReader(resultCode, reasonCode);
            if (resultCode == ResultCode.OK) {
                this.fingerprintReaderStatusListener = null;
            }
        }
    }

    private void onIrisesCapturedResult(Message response) {
        // Returns without reading the reply if no iris listener is set.
        if (this.irisesCapturedListener == null) {
            return;
        }

        ResultCode resultCode = this.getResultCode(response);
        String status = null;
        String filePathLeft = null, filePathRight = null;
        Bitmap eyeBitmapLeft = null, eyeBitmapRight = null;
        Bundle data = response.getData();
        if (data != null) {
            // Missing keys give null for the status, bitmaps and paths, for example when only one
            // eye was captured.
            status = data.getString("IRIS_STATUS");
            eyeBitmapLeft = data.getParcelable("IRIS_LEFT_BITMAP");
            eyeBitmapRight = data.getParcelable("IRIS_RIGHT_BITMAP");
            filePathLeft = data.getString("IRIS_LEFT_FILEPATH");
            filePathRight = data.getString("IRIS_RIGHT_FILEPATH");
        }

        this.irisesCapturedListener.onIrisesCaptured(
                resultCode, eyeBitmapLeft, eyeBitmapRight, filePathLeft, filePathRight, status
        );
    }

    /**
     * The iris listener is notified of the close but kept, so a later captureIrises can replace
     * it.
     */
    private void onCloseIrisScannerResult(Message response) {
        ResultCode resultCode = this.getResultCode(response);
        CloseReasonCode reasonCode = this.getCloseReasonCode(response);

        if (this.irisesCapturedListener != null) {
            this.irisesCapturedListener.onCloseIrisScanner(resultCode, reasonCode);
        }
    }

    private void onMrzOpened(Message response) {
        if (this.mrzStatusListener != null) {
            ResultCode resultCode = this.getResultCode(response);
            // The MRZ status listener stays set after opening, and onMrzClosed or
            // notifyAllReadersClosed clears it later.
            this.mrzStatusListener.onMRZOpen(resultCode);
        }
    }

    private void onEktpCardRead(Message response) {
        ResultCode resultCode = this.getResultCode(response);
        String statusString;
        byte[] data;
        Bundle responseBundle = response.getData();
        // The listener is called only when the reply carries a Bundle. A reply without one is
        // dropped silently.
        if (responseBundle != null) {
            data = responseBundle.getByteArray("NFC_DATA");
            statusString = responseBundle.getString("NFC_STATUS_STRING");
            if (this.ektpCardReadListener != null) {
                this.ektpCardReadListener.OnEktpCardRead(resultCode, statusString, data);
            }
        }
    }

    private void onMrzRead(Message response) {
        if (this.mrzReaderListener == null) {
            return;
        }

        ResultCode resultCode = this.getResultCode(response);
        // A reply without a Bundle reports null for every string and for the raw bytes.
        String statusString = null, doc_raw_string = null, doc_parsed_string = null;
        byte doc_data[] = null;
        Bundle data = response.getData();
        if (data != null) {
            statusString = data.getString("MRZ_STATUS_STRING");
            doc_data = data.getByteArray("MRZ_DATA_RAW_BYTES");
            doc_raw_string = data.getString("MRZ_DATA_RAW_STRING");
            doc_parsed_string = data.getString("MRZ_DATA_PARSED_STRING");
        }

        this.mrzReaderListener.onMRZRead(
                resultCode, statusString, doc_data, doc_raw_string, doc_parsed_string
        );
    }

    private void onMrzStatusMessage(Message response) {
        ResultCode resultCode = this.getResultCode(response);
        Bundle data = response.getData();
        // The previous and current statuses are passed on only when the reply carries a Bundle.
        if (data != null) {
            int previousStatus = data.getInt("MRZ_PREVIOUS_STATUS");
            int currentStatus = data.getInt("MRZ_CURRENT_STATUS");
            this.notifyMrzDocumentStatus(previousStatus, currentStatus);
        }
    }

    private void notifyMrzDocumentStatus(int previousStatus, int currentStatus) {
        if (this.mrzDocumentStatusListener != null) {
            this.mrzDocumentStatusListener.onMRZDocumentStatusChange(previousStatus, currentStatus);
        }
    }

    private void onMrzClosed(Message response) {
        if (this.mrzStatusListener != null) {
            ResultCode resultCode = this.getResultCode(response);
            CloseReasonCode reasonCode = this.getCloseReasonCode(response);
            this.mrzStatusListener.onMRZClose(resultCode, reasonCode);
            // Cleared after notifying, so a second close reply finds no listener.
            this.mrzStatusListener = null;
        }
    }

    private void onEPassportReaderOpened(Message message) {
        if (this.ePassportReaderStatusListener != null) {
            ResultCode resultCode = this.getResultCode(message);
            // The ePassport reader listener stays set after opening.
            this.ePassportReaderStatusListener.onEPassportReaderOpen(resultCode);
        }
    }

    private void notifyEPassportStatus(int previousStatus, int currentStatus) {
        if (this.ePassportStatusListener != null) {
            this.ePassportStatusListener.onEPassportCardStatusChange(previousStatus, currentStatus);
        }
    }

    private void onEPassportCommandResult(Message message) {
        // Returns early when no listener is set or no message was given.
        if (this.ePassportCommandListener == null || message == null) {
            return;
        }

        ResultCode resultCode = this.getResultCode(message);
        byte[] data = null;
        byte sw1 = 0, sw2 = 0;

        Bundle bundle = message.getData();
        if (bundle != null) {
            data = bundle.getByteArray("data");
            sw1 = bundle.getByte("sw1");
            sw2 = bundle.getByte("sw2");
        }

        this.ePassportCommandListener.onEPassportCommandComplete(resultCode, sw1, sw2, data);
    }

    private void onEPassportStatusMessage(Message message) {
        ResultCode resultCode = this.getResultCode(message);
        Bundle data = message.getData();
        if (data != null) {
            // Reads the statuses under the same MRZ_PREVIOUS_STATUS and MRZ_CURRENT_STATUS keys
            // that onMrzStatusMessage uses, and passes them to the ePassport status listener.
            int previousStatus = data.getInt("MRZ_PREVIOUS_STATUS");
            int currentStatus = data.getInt("MRZ_CURRENT_STATUS");
            this.notifyEPassportStatus(previousStatus, currentStatus);
        }
    }

    private void onEPassportReaderClosed(Message message) {
        if (this.ePassportReaderStatusListener != null) {
            ResultCode resultCode = this.getResultCode(message);
            CloseReasonCode reasonCode = this.getCloseReasonCode(message);
            // The listener is notified but not cleared, unlike the card reader close handler.
            this.ePassportReaderStatusListener.onEPassportReaderClosed(resultCode, reasonCode);
        }
    }

    private void onConvertToFmdResult(Message response) {
        if (this.convertToFmdListener == null) {
            return;
        }

        byte[] fmd = null;
        ResultCode resultCode = this.getResultCode(response);
        Bundle data = response.getData();
        if (data != null) {
            // The converted template comes back under FMD_DATA_1, the same key compareFMD uses for
            // its first input.
            fmd = data.getByteArray("FMD_DATA_1");
        }

        this.convertToFmdListener.onConvertToFMD(resultCode, fmd);
    }

    private void onCompareFmdResult(Message response) {
        if (this.compareFmdListener == null) {
            return;
        }

        // With no Bundle the async score defaults to 1, while the sync handler defaults to 0.
        float score = 1f;
        ResultCode resultCode = this.getResultCode(response);
        Bundle data = response.getData();
        if (data != null) {
            score = data.getFloat("FP_SCORE");
        }

        this.compareFmdListener.onCompareFMD(resultCode, score);
    }

    private void onFingerQualityResult(Message response) {
        if (this.fingerQualityListener == null) {
            return;
        }

        // The quality stays -1 only when the reply has no Bundle, because a missing FINGER_QUALITY
        // key reads as 0.
        int fingerQuality = -1;
        ResultCode resultCode = this.getResultCode(response);
        Bundle data = response.getData();
        if (data != null) {
            fingerQuality = data.getInt("FINGER_QUALITY");
        }

        if (this.fingerQualityListener != null) {
            this.fingerQualityListener.onGetFingerQuality(resultCode, fingerQuality);
        }
    }

    /**
     * Called for SCREEN_OFF and SYSTEM_OFF messages. It reports OK with the given reason to the
     * MRZ, card and fingerprint listeners, and clears each one. Iris, ePassport and multi-finger
     * listeners are left as they are.
     */
    private void notifyAllReadersClosed(CloseReasonCode reasonCode) {
        if (this.mrzStatusListener != null) {
            this.mrzStatusListener.onMRZClose(ResultCode.OK, reasonCode);
            this.mrzStatusListener = null;
        }

        if (this.cardReaderListener != null) {
            this.cardReaderListener.onCardReaderClosed(ResultCode.OK, reasonCode);
            this.cardReaderListener = null;
        }
        if (this.fingerprintGrabbedWsqListener != null) {
            this.fingerprintGrabbedWsqListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            this.fingerprintGrabbedWsqListener = null;
        }
        if (this.fingerprintGrabbedListener != null) {
            this.fingerprintGrabbedListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            this.fingerprintGrabbedListener = null;
        }
        if (this.fingerprintGrabbedRawListener != null) {
            this.fingerprintGrabbedRawListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            this.fingerprintGrabbedRawListener = null;
        }
        if (this.fingerprintGrabbedFullListener != null) {
            this.fingerprintGrabbedFullListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            this.fingerprintGrabbedFullListener = null;
        }
        if (this.fingerprintReaderStatusListener != null) {
            this.fingerprintReaderStatusListener.onCloseFingerprintReader(ResultCode.OK, reasonCode);
            this.fingerprintReaderStatusListener = null;
        }
    }

    private void onFmdToCcfResult(Message response) {
        ResultCode resultCode = this.getResultCode(response);

        // The converted CCF template is read from BC_FMD_TO_CCF_OUTPUT before the listener check.
        byte[] ccfTemplate = response.getData().getByteArray("BC_FMD_TO_CCF_OUTPUT");

        if (this.fmdToCcfListener != null) {
            this.fmdToCcfListener.onFMDToCCFConversion(resultCode, ccfTemplate);
        }
    }

    private void onCcfToFmdResult(Message response) {
        ResultCode resultCode = this.getResultCode(response);

        // The converted FMD template is read from BC_CCF_TO_FMD_OUTPUT.
        byte[] fmdTemplate = response.getData().getByteArray("BC_CCF_TO_FMD_OUTPUT");

        if (this.ccfToFmdListener != null) {
            this.ccfToFmdListener.onCCFToFMDConversion(resultCode, fmdTemplate);
        }
    }

    private void onConvertToWsqResult(Message response) {
        if (this.compressWsqListener == null) {
            return;
        }

        ResultCode resultCode;
        String wsqFilePath = null;

        resultCode = this.getResultCode(response);

        Bundle data = response.getData();
        if (data != null) {
            // The path of the compressed WSQ file comes back under WSQ_FILEPATH, or null without a
            // Bundle.
            wsqFilePath = data.getString("WSQ_FILEPATH");
        }

        this.compressWsqListener.onConvertToWsq(resultCode, wsqFilePath);
    }

    /**
     * Handles three reply shapes. The hint WSQ_ARRAY means the whole image is in one message.
     * WSQ_ARRAY_1 and WSQ_ARRAY_2 mean halves, and the listener is called only after both have
     * arrived.
     */
    private void onDecompressWsqResult(Message response) {
        if (this.decompressWsqListener == null) {
            return;
        }

        ResultCode resultCode = this.getResultCode(response);

        byte[] rawByteData = null;
        String hint = null;
        Bundle data = response.getData();

        if (data != null) {
            hint = data.getString("FP_HINT");

            // The image bytes are taken from FP_ARRAY only for a single-message reply. For halves,
            // the bytes go to the part fields.
            if (hint != null && hint.equalsIgnoreCase("WSQ_ARRAY")) {
                rawByteData = data.getByteArray("FP_ARRAY");
            }

            if (hint != null && hint.equalsIgnoreCase("WSQ_ARRAY_1")) {
                wsqPartOne = data.getByteArray("FP_ARRAY");
            }

            if (hint != null && hint.equalsIgnoreCase("WSQ_ARRAY_2")) {
                wsqPartTwo = data.getByteArray("FP_ARRAY");
            }

        }

        if (hint != null && hint.equalsIgnoreCase("WSQ_ARRAY")) {
            this.decompressWsqListener.onDecompressWsq(resultCode, rawByteData);

        } else if (resultCode == ResultCode.FAIL) {
            this.decompressWsqListener.onDecompressWsq(resultCode, rawByteData);

        } else if (this.wsqPartOne != null && this.wsqPartTwo != null) {
            // Both parts received: join them into one array.
            byte[] responseArrayCopy = new byte[this.wsqPartOne.length + this.wsqPartTwo.length];
            // Example: a 4-byte first half and a 6-byte second half give 10 bytes, with the second
            // half starting at index 4.
            System.arraycopy(this.wsqPartOne, 0, responseArrayCopy, 0, this.wsqPartOne.length);
            System.arraycopy(this.wsqPartTwo, 0, responseArrayCopy, this.wsqPartOne.length, this.wsqPartTwo.length);
            // Both halves are cleared, so the next decompression starts with no stored parts.
            this.wsqPartOne = null;
            this.wsqPartTwo = null;
            this.decompressWsqListener.onDecompressWsq(resultCode, responseArrayCopy);
        }
    }

    private void onIcaoDocumentResult(Message message) {
        if (this.icaoDocumentReadListener == null) {
            return;
        }

        //Get result data
        Bundle bundle = message.getData();

        // A reply without a Bundle produces no callback at all.
        if (bundle == null) {
            return;
        }

        ResultCode resultCode = this.getResultCode(message);
        // The integer intermediate code is converted to an enum by ICAOUtils, and that enum
        // selects which data group to fill.
        ICAOReadIntermediateCode intermediateCode = ICAOUtils.convertIntermediateCodeConstant(bundle.getInt("INTERMEDIATE_CODE"));
        String result = bundle.getString("ICAO_HINT");

        // Only OK replies fill icaoData. FAIL and INTERMEDIATE replies are passed to the listener
        // unchanged, along with whatever was gathered so far.
        if (ResultCode.OK == resultCode) {
            if (ICAOReadIntermediateCode.DG1 == intermediateCode) {
                this.fillDg1(bundle);
            } else if (ICAOReadIntermediateCode.DG2 == intermediateCode) {
                this.fillDg2(bundle);
            } else if (ICAOReadIntermediateCode.DG3 == intermediateCode) {
                this.fillDg3(bundle);
            } else if (ICAOReadIntermediateCode.DG7 == intermediateCode) {
                this.fillDg7(bundle);
            } else if (ICAOReadIntermediateCode.DG11 == intermediateCode) {
                this.fillDg11(bundle);
            } else if (ICAOReadIntermediateCode.DG12 == intermediateCode) {
                this.fillDg12(bundle);
            }

            boolean dg3FpDone = bundle.getBoolean("DG3_FP_DONE");
            // Each DG3 message adds one finger. The callback waits until the message with
            // DG3_FP_DONE set, so the listener sees DG3 once, after all fingers are added.
            if (intermediateCode == ICAOReadIntermediateCode.DG3 &&
                    !dg3FpDone) {
                // Data group three (DG3) read yielded an intermediate message
                // while fingerprints are still being read. Capture intermediate
                // data and don't bubble up result.
            } else {
                this.icaoDocumentReadListener.onICAODocumentRead(resultCode, intermediateCode, result, this.icaoData);
            }
        } else {
            this.icaoDocumentReadListener.onICAODocumentRead(resultCode, intermediateCode, result, this.icaoData);
        }
    }

    /**
     * Each field is set only when its key is present, so values already stored in icaoData are
     * kept when a reply omits them.
     */
    private void fillDg1(Bundle bundle) {
        String documentNumber = bundle.getString("DOCUMENT_NUMBER");
        if (documentNumber != null) {
            this.icaoData.DG1.setDocumentNumber(documentNumber);
        }

        String dateOfBirth = bundle.getString("DATE_OF_BIRTH");
        if (dateOfBirth != null) {
            this.icaoData.DG1.setDateOfBirth(dateOfBirth);
        }

        String expiration = bundle.getString("EXPIRATION");
        if (expiration != null) {
            this.icaoData.DG1.setDateOfExpiry(expiration);
        }

        String code = bundle.getString("DOCUMENT_CODE");
        if (code != null) {
            this.icaoData.DG1.setDocumentCode(code);
        }

        String primaryIdentifier = bundle.getString("PRIMARY_ID");
        if (primaryIdentifier != null) {
            this.icaoData.DG1.setPrimaryIdentifier(primaryIdentifier);
        }

        String secondaryIdentifier = bundle.getString("SECONDARY_ID");
        if (secondaryIdentifier != null) {
            this.icaoData.DG1.setSecondaryIdentifier(secondaryIdentifier);
        }

        String issuingState = bundle.getString("ISSUING_STATE");
        if (issuingState != null) {
            this.icaoData.DG1.setIssuingState(issuingState);
        }

        String nationality = bundle.getString("NATIONALITY");
        if (nationality != null) {
            this.icaoData.DG1.setNationality(nationality);
        }

        String gender = bundle.getString("GENDER");
        if (gender != null) {
            this.icaoData.DG1.setGender(gender);
        }

        String optionalDataOne = bundle.getString("OP_DATA_ONE");
        if (optionalDataOne != null) {
            this.icaoData.DG1.setOptionalDataOne(optionalDataOne);
        }

        String optionalDataTwo = bundle.getString("OP_DATA_TWO");
        if (optionalDataTwo != null) {
            this.icaoData.DG1.setOptionalDataTwo(optionalDataTwo);
        }
    }

    private void fillDg2(Bundle bundle) {
        // The face image is stored as sent, and the value may be null if FACE_IMAGE is missing.
        this.icaoData.DG2.setFaceImage((Bitmap) bundle.getParcelable("FACE_IMAGE"));
    }


    /**
     * Builds one FingerInfo per DG3 message. A file path is preferred: the bitmap is read and the
     * file deleted. Otherwise the raw bytes are stored and decoded with BitmapFactory.
     */
    private void fillDg3(Bundle bundle) {
        FingerInfo fingerInfo = new FingerInfo();

        String filePath = bundle.getString("FP_IMAGE_PATH");
        if (filePath != null) {
            fingerInfo.setBitmap(FileUtils.readBitmap(filePath));
            FileUtils.delete(filePath);
        } else {
            byte[] imageBytes = bundle.getByteArray("FP_IMAGE_BYTES");
            if (imageBytes != null) {
                fingerInfo.setBytes(imageBytes);
                fingerInfo.setBitmap(BitmapFactory.decodeByteArray(
                        imageBytes, 0, imageBytes.length)
                );
            }
        }

        // Width, height and position read as 0 when their keys are missing.
        fingerInfo.setWidth(bundle.getInt("FP_IMAGE_WIDTH"));
        fingerInfo.setHeight(bundle.getInt("FP_IMAGE_HEIGHT"));
        fingerInfo.setPosition(bundle.getInt("FP_POSITIONS"));

        // Fingers are appended in the order the DG3 messages arrive.
        this.icaoData.DG3.addFinger(fingerInfo);
    }

    private void fillDg7(Bundle bundle) {
        // The signature image is stored as sent, and it may be null.
        this.icaoData.DG7.setSignature((Bitmap) bundle.getParcelable("SIGNATURE_IMAGE"));
    }

    /**
     * Each DG11 value replaces the stored one only when the reply includes it.
     */
    private void fillDg11(Bundle bundle) {
        String nameOfHolder = bundle.getString("NAME_OF_HOLDER");
        if (nameOfHolder != null) {
            this.icaoData.DG11.setNameOfHolder(nameOfHolder);
        }

        String personalNumber = bundle.getString("PERSONAL_NUMBER");
        if (personalNumber != null) {
            this.icaoData.DG11.setPersonalNumber(personalNumber);
        }

        String fullDateOfBirth = bundle.getString("FULL_DOB");
        if (fullDateOfBirth != null) {
            this.icaoData.DG11.setFullDateOfBirth(fullDateOfBirth);
        }

        String phoneNumber = bundle.getString("PHONE_NUMBER");
        if (phoneNumber != null) {
            this.icaoData.DG11.setPhoneNumber(phoneNumber);
        }

        String profession = bundle.getString("PROFESSION");
        if (profession != null) {
            this.icaoData.DG11.setProfession(profession);
        }

        String title = bundle.getString("TITLE");
        if (title != null) {
            this.icaoData.DG11.setTitle(title);
        }

        String personalSummary = bundle.getString("PERSONAL_SUMMARY");
        if (personalSummary != null) {
            this.icaoData.DG11.setPersonalSummary(personalSummary);
        }

        String custodyInformation = bundle.getString("CUSTODY_INFORMATION");
        if (custodyInformation != null) {
            this.icaoData.DG11.setCustodyInformation(custodyInformation);
        }

        ArrayList<String> otherNames = bundle.getStringArrayList("OTHER_NAMES");
        if (otherNames != null) {
            this.icaoData.DG11.setOtherNames(otherNames);
        }

        ArrayList<String> placeOfBirth = bundle.getStringArrayList("PLACE_OF_BIRTH");
        if (placeOfBirth != null) {
            this.icaoData.DG11.setPlaceOfBirth(placeOfBirth);
        }

        ArrayList<String> permanentAddress = bundle.getStringArrayList("PERMANENT_ADDRESS");
        if (permanentAddress != null) {
            this.icaoData.DG11.setPermanentAddress(permanentAddress);
        }

        ArrayList<String> otherValidTdNumbers = bundle.getStringArrayList("OTHER_VALID_TD_NUMBERS");
        if (otherValidTdNumbers != null) {
            this.icaoData.DG11.setOtherValidTDNumbers(otherValidTdNumbers);
        }

        byte[] proofOfCitizenship = bundle.getByteArray("PROOF_OF_CITIZENSHIP");
        if (proofOfCitizenship != null) {
            this.icaoData.DG11.setProofOfCitizenship(proofOfCitizenship);
        }
    }

    /**
     * Each DG12 value replaces the stored one only when the reply includes it.
     */
    private void fillDg12(Bundle bundle) {
        String dateOfIssue = bundle.getString("DATE_OF_ISSUE");
        if (dateOfIssue != null) {
            this.icaoData.DG12.setDateOfIssue(dateOfIssue);
        }

        String dateTimeOfPersonalization = bundle.getString("DATE_TIME_OF_PERSONALIZATION");
        if (dateTimeOfPersonalization != null) {
            this.icaoData.DG12.setDateTimeOfPersonalization(dateTimeOfPersonalization);
        }

        String issuingAuthority = bundle.getString("ISSUING_AUTHORITY");
        if (issuingAuthority != null) {
            this.icaoData.DG12.setIssuingAuthority(issuingAuthority);
        }

        String endorsementObservations = bundle.getString("ENDORSEMENT_OBSERVATIONS");
        if (endorsementObservations != null) {
            this.icaoData.DG12.setEndorsementObservations(endorsementObservations);
        }

        String taxOrExitRequirements = bundle.getString("TAX_EXIT_REQS");
        if (taxOrExitRequirements != null) {
            this.icaoData.DG12.setTaxOrExitRequirements(taxOrExitRequirements);
        }

        String personalizationSystemSerialNumber = bundle.getString("PERSONALIZATION_SYSTEM_SERIAL_NUMBER");
        if (personalizationSystemSerialNumber != null) {
            this.icaoData.DG12.setPersonalizationSystemSerialNumber(personalizationSystemSerialNumber);
        }

        ArrayList<String> otherPersons = bundle.getStringArrayList("NAME_OF_OTHER_PERSONS");
        if (otherPersons != null) {
            this.icaoData.DG12.setNameOfOtherPersons(otherPersons);
        }

        byte[] imageOfFront = bundle.getByteArray("IMAGE_OF_FRONT");
        if (imageOfFront != null) {
            this.icaoData.DG12.setImageOfFront(imageOfFront);
        }

        byte[] imageOfRear = bundle.getByteArray("IMAGE_OF_REAR");
        if (imageOfRear != null) {
            this.icaoData.DG12.setImageOfRear(imageOfRear);
        }
    }

    /* ****************************************** Private Methods **************************************************** */

    private void onCardCommandSyncResponse(Message response) {
        byte[] data = null;
        byte sw1 = 0;
        byte sw2 = 0;
        ResultCode resultCode = this.getResultCode(response);

        Bundle responseBundle = response.getData();
        if (responseBundle != null) {
            data = responseBundle.getByteArray("data");
            sw1 = responseBundle.getByte("sw1");
            sw2 = responseBundle.getByte("sw2");
        }

        // The response is written before the countdown, and countDown happens-before the return
        // from await, so cardCommandSync reads this value after it wakes.
        this.cardCommandResponse = new CardCommandResponse(sw1, sw2, data, resultCode);

        // The null check covers a reply that arrives before cardCommandSync ever created a latch.
        // Counting down an already released latch has no effect.
        if (this.cardCommandLatch != null && this.cardCommandLatch.getCount() > 0) {
            this.cardCommandLatch.countDown();
        }
    }

    private void onConvertToFmdSyncResponse(Message response) {
        ResultCode resultCode = this.getResultCode(response);

        // The empty default is replaced by getByteArray, which yields null when FMD_DATA_1 is
        // missing.
        byte[] fmd = new byte[]{};

        Bundle data = response.getData();
        if (data != null) {
            fmd = data.getByteArray("FMD_DATA_1");
        }

        this.convertToFmdResponse = new ConvertToFMDSyncResponse(resultCode, fmd);

        if (this.convertToFmdLatch != null && this.convertToFmdLatch.getCount() > 0) {
            this.convertToFmdLatch.countDown();
        }
    }

    private void onCompareFmdSyncResponse(Message response) {
        ResultCode resultCode = this.getResultCode(response);

        // With no Bundle the sync score is 0, unlike the async handler's default of 1.
        float score = 0f;

        Bundle data = response.getData();
        if (data != null) {
            score = data.getFloat("FP_SCORE");
        }

        this.compareFmdResponse = new CompareFMDSyncResponse(resultCode, score);

        if (this.compareFmdLatch != null && this.compareFmdLatch.getCount() > 0) {
            this.compareFmdLatch.countDown();
        }
    }

    private void onFmdToCcfSyncResponse(Message response) {
        ResultCode resultCode = this.getResultCode(response);

        byte[] fmdTemplate = response.getData().getByteArray("BC_FMD_TO_CCF_OUTPUT");

        // The CCF output is stored in the field for the sync call. The local variable's name
        // differs from what the key holds.
        this.fmdToCcfResponse = new FMDToCCFSyncResponse(resultCode, fmdTemplate);

        if (this.fmdToCcfLatch != null && this.fmdToCcfLatch.getCount() > 0) {
            this.fmdToCcfLatch.countDown();
        }
    }

    private void onCcfToFmdSyncResponse(Message response) {
        ResultCode resultCode = this.getResultCode(response);

        byte[] ccfTemplate = response.getData().getByteArray("BC_CCF_TO_FMD_OUTPUT");

        // The FMD output from BC_CCF_TO_FMD_OUTPUT goes into the sync response field.
        this.ccfToFmdResponse = new CCFToFMDSyncResponse(resultCode, ccfTemplate);

        if (this.ccfToFmdLatch != null && this.ccfToFmdLatch.getCount() > 0) {
            this.ccfToFmdLatch.countDown();
        }
    }

    /**
     * Releases the latch on one of three paths: an OK single image with a bitmap, an OK split
     * image once both halves and a bitmap are present, or a FAIL reply. INTERMEDIATE replies and
     * OK replies missing a bitmap release nothing, and the caller waits until its timeout.
     */
    private void onFingerprintResult(Message response) {
        ResultCode grabResultCode = this.getResultCode(response);

        Bundle data = response.getData();

        if (grabResultCode == ResultCode.OK && data != null) {

            String status = data.getString("FP_HINT");
            Bitmap fingerBitmap = data.getParcelable("FP_BITMAP");
            String rawImageHint = data.getString("FP_RAW_IMAGE_HINT");

            // If a single grab was performed, this value would be FP_RAW_IMAGE
            if (rawImageHint != null && rawImageHint.equalsIgnoreCase("FP_RAW_IMAGE")) {
                // Without a bitmap, the single-image reply is ignored and the latch stays up.
                if (fingerBitmap != null) {
                    byte[] rawImage = data.getByteArray("FP_RAW_IMAGE");
                    this.rawImagePartOne = null;
                    this.rawImagePartTwo = null;

                    this.fingerprintResponse = new FingerprintSyncResponse(fingerBitmap, rawImage,
                            grabResultCode, status);

                    if (this.fingerprintLatch != null && this.fingerprintLatch.getCount() > 0) {
                        this.fingerprintLatch.countDown();
                    }
                }
            } else {

                // If a double finger grab was required, values obtained would either be:
                // {FP_RAW_IMAGE_1} or {FP_RAW_IMAGE_2}
                if (rawImageHint != null && rawImageHint.equalsIgnoreCase("FP_RAW_IMAGE_1")) {
                    // A half is kept across messages on fingerprintWorker until its partner
                    // arrives.
                    this.rawImagePartOne = data.getByteArray("FP_RAW_IMAGE");
                }
                if (rawImageHint != null && rawImageHint.equalsIgnoreCase("FP_RAW_IMAGE_2")) {
                    this.rawImagePartTwo = data.getByteArray("FP_RAW_IMAGE");
                }

                // Case where both fingers were captured -> [rawPartInOne != null & rawPartInTwo != null]
                // merge all raw data and return
                if (fingerBitmap != null
                        && this.rawImagePartOne != null
                        && this.rawImagePartTwo != null) {
                    // Part one is copied first, then part two at offset partOne.length. Halves of
                    // 10 and 12 bytes give 22 bytes, with part two at index 10.
                    byte[] responseArrayCopy = new byte[this.rawImagePartOne.length + this.rawImagePartTwo.length];
                    System.arraycopy(this.rawImagePartOne, 0, responseArrayCopy, 0, this.rawImagePartOne.length);
                    System.arraycopy(this.rawImagePartTwo, 0, responseArrayCopy, this.rawImagePartOne.length, this.rawImagePartTwo.length);
                    this.rawImagePartOne = null;
                    this.rawImagePartTwo = null;

                    this.fingerprintResponse = new FingerprintSyncResponse(fingerBitmap, responseArrayCopy,
                            grabResultCode, status);

                    if (this.fingerprintLatch != null && this.fingerprintLatch.getCount() > 0) {
                        this.fingerprintLatch.countDown();
                    }
                }
            }


        } else if (grabResultCode == ResultCode.FAIL) {
            // A FAIL reply reads its hint without checking the Bundle, and stores a response with
            // no image data.
            String status = data.getString("FP_HINT");
            this.fingerprintResponse = new FingerprintSyncResponse(null, null, grabResultCode, status);

            if (this.fingerprintLatch != null && this.fingerprintLatch.getCount() > 0) {
                this.fingerprintLatch.countDown();
            }
        }
    }

    private void onCardConnectResult(Message message) {

        Bundle data = message.getData();

        ResultCode resultCode = this.getResultCode(message);

        if (data != null) {
            // The connection counts as made only when the reply carries a Bundle and reports OK.
            this.cardConnected = resultCode == ResultCode.OK;
        } else {
            this.cardConnected = false;
        }

        // The flag is written before the countdown, so cardConnectSync reads it only after it is
        // set.
        if (this.cardConnectLatch != null && this.cardConnectLatch.getCount() > 0) {
            this.cardConnectLatch.countDown();
        }
    }

    private void onCardDisconnectResult(Message message) {

        Bundle data = message.getData();

        ResultCode resultCode = this.getResultCode(message);

        if (data != null) {
            // The disconnect counts as done only when a Bundle is present and the result is OK.
            this.cardDisconnected = resultCode == ResultCode.OK;
        } else {
            this.cardDisconnected = false;
        }

        if (this.cardDisconnectLatch != null && this.cardDisconnectLatch.getCount() > 0) {
            this.cardDisconnectLatch.countDown();
        }
    }

    private void onDetectFaceSyncResponse(Message message) {
        ResultCode resultCode = this.getResultCode(message);

        RectF bounds = null;

        Bundle data = message.getData();
        if (data != null) {
            // bounds stays null without a Bundle or without FACE_RECT. That differs from the
            // timeout default, which is an empty RectF.
            bounds = data.getParcelable("FACE_RECT");
        }

        this.detectFaceResponse = new DetectFaceSyncResponse(resultCode, bounds);

        if (this.detectFaceLatch != null && this.detectFaceLatch.getCount() > 0) {
            this.detectFaceLatch.countDown();
        }
    }

    private void onAnalyzeFaceSyncResponse(Message response) {
        RectF face = new RectF();
        ArrayList landmark5 = new ArrayList<>();
        ArrayList landmark68 = new ArrayList<>();
        float[] headPoseEstimation = new float[]{};
        HeadPoseDirection[] headPoseDirection = new HeadPoseDirection[3];
        Gender gender = Gender.UNKNOWN;
        // Age defaults to 0 here, while the async analysis handler uses -1.
        int age = 0;
        Emotion dominantEmotion = Emotion.UNKNOWN;
        boolean hasGlasses = false;
        int imageQuality = 0;

        ResultCode resultCode = this.getResultCode(response);
        if (resultCode == ResultCode.OK) {
            Bundle data = response.getData();
            if (data != null) {
                face = data.getParcelable("FACE_RECT");
                landmark5 = data.getParcelableArrayList("FACE_LANDMARK5");
                landmark68 = data.getParcelableArrayList("FACE_LANDMARK68");
                headPoseEstimation = data.getFloatArray("HEAD_POSE_ESTIMATION");

                int[] intArray = data.getIntArray("HEAD_POSE_DIRECTION");
                if (intArray != null) {
                    headPoseDirection[0] = HeadPoseDirection.valueOf(intArray[0]);
                    headPoseDirection[1] = HeadPoseDirection.valueOf(intArray[1]);
                    headPoseDirection[2] = HeadPoseDirection.valueOf(intArray[2]);
                }

                int genderValue = data.getInt("GENDER");
                if (genderValue == 0) {
                    gender = Gender.UNKNOWN;
                } else {
                    gender = Gender.valueOf(genderValue);
                }

                age = data.getInt("AGE");
                dominantEmotion = Emotion.valueOf(data.getInt("DOMINANT_EMOTION"));
                hasGlasses = data.getBoolean("HAS_GLASSES");
                imageQuality = data.getInt("IMAGE_QUALITY");
            }
        }

        // The full response is built even on failure, using the defaults, so callers always get
        // filled fields from this path.
        this.analyzeFaceResponse = new AnalyzeFaceSyncResponse(
                resultCode, face, landmark5, landmark68, headPoseEstimation,
                headPoseDirection, gender, age, dominantEmotion, hasGlasses, imageQuality
        );

        // The response is written before the countdown, so analyzeFaceSync reads the finished
        // object.
        if (this.analyzeFaceLatch != null && this.analyzeFaceLatch.getCount() > 0) {
            this.analyzeFaceLatch.countDown();
        }
    }

    private void onCreateFaceTemplateSyncResponse(Message response) {
        byte[] template = new byte[]{};
        ResultCode resultCode = this.getResultCode(response);
        Bundle data = response.getData();
        if (data != null) {
            template = data.getByteArray("TEMPLATE");
        }

        // The template may be null if the reply lacks TEMPLATE, even when the result is OK.
        this.createFaceTemplateResponse = new CreateFaceTemplateSyncResponse(resultCode, template);

        if (this.createFaceTemplateLatch != null && this.createFaceTemplateLatch.getCount() > 0) {
            this.createFaceTemplateLatch.countDown();
        }
    }

    private void onCompareFaceSyncResponse(Message message) {
        Bundle data = message.getData();
        ResultCode resultCode = this.getResultCode(message);
        int score = 0;
        if (data != null) {
            score = data.getInt("MATCH_SCORE");
        }

        // The score defaults to 0 when the reply carries no Bundle.
        this.compareFaceResponse = new CompareFaceSyncResponse(resultCode, score);

        if (this.compareFaceLatch != null && this.compareFaceLatch.getCount() > 0) {
            this.compareFaceLatch.countDown();
        }
    }

    private ResultCode getResultCode(Message response) {
        // The service puts the outcome in arg1. Only RESULT_OK and RESULT_INTERMEDIATE get their
        // own values, and any other number counts as FAIL.
        int resultCode = response.arg1;
        if (resultCode == ServiceConstants.RESULT_OK) {
            return ResultCode.OK;
        } else if (resultCode == ServiceConstants.RESULT_INTERMEDIATE) {
            return ResultCode.INTERMEDIATE;
        } else {
            return ResultCode.FAIL;
        }
    }

    private CloseReasonCode getCloseReasonCode(Message response) {
        // The close reason comes from arg2. Codes other than SCREEN_OFF, SYSTEM_OFF and TIMED_OUT,
        // including 0, map to NORMAL.
        int reasonCode = response.arg2;
        CloseReasonCode closeReason;
        switch (reasonCode) {
            case ServiceConstants.SCREEN_OFF:
                closeReason = CloseReasonCode.SCREEN_OFF;
                break;
            case ServiceConstants.SYSTEM_OFF:
                closeReason = CloseReasonCode.SYSTEM_OFF;
                break;
            case ServiceConstants.TIMED_OUT:
                closeReason = CloseReasonCode.TIMEOUT;
                break;
            default:
                closeReason = CloseReasonCode.NORMAL;
                break;
        }
        return closeReason;
    }

    private String formatFmdName(FMDFormat format) {
        // Only ANSI_378_2004 gets its own name. Any other value, including null, sends
        // "ISO_19794_2_2005".
        String fp_format = "ISO_19794_2_2005";
        if (format == FMDFormat.ANSI_378_2004) {
            fp_format = "ANSI_378_2004";
        }

        return fp_format;
    }

    /**
     * Public entry for all asynchronous requests. Without a connection, the message is queued only
     * if initializeBiometrics stored a listener, and otherwise dropped. If the connection was
     * lost, the manager rebinds first.
     */
    public void sendMessageToService(Message msg) {
        if (this.serviceMessenger == null) {
            if (this.initializedListener != null) {
                if (this.serviceLost) {
                    // The flag is cleared before reinitializing, so repeated sends during the
                    // rebind start only one bindService call.
                    this.serviceLost = false;
                    this.initializeBiometrics(this.initializedListener);
                }

                // Overwrites any message already waiting, so only the newest request made while
                // disconnected is sent after the connection.
                this.pendingMessage = msg;
            }
        } else {
            try {
                // Replies to anything sent through here arrive on the main handler and go through
                // dispatchMessage, unless a queued sync request already names its worker.
                if (msg.replyTo == null) {
                    msg.replyTo = this.messenger;
                }
                this.serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // A failed send is only printed. The message is not queued again, and no listener
                // hears of the failure.
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks for up to timeOut milliseconds. The what=47 reply is handled on genericWorker by
     * onCardCommandSyncResponse, and this method returns the response that reply stored, or FAIL
     * when none came.
     */
    public CardCommandResponse cardCommandSync(final ApduCommand APDUCommand,
                                               boolean protocolT0T1,
                                               int timeOut) {
        // A fresh latch and a cleared response make sure that a reply to an earlier call, or the
        // lack of one, cannot leak into this result.
        this.cardCommandLatch = new CountDownLatch(1);
        this.cardCommandResponse = null;

        Thread t = new Thread(() -> {
            Message message = Message.obtain(null, ServiceConstants.CARD_SYNC_COMMAND, 0, 0);
            Bundle bundle = new Bundle();
            bundle.putParcelable("APDU", APDUCommand);
            bundle.putBoolean("PROTOCOL_T0_T1", protocolT0T1);
            message.setData(bundle);
            // The reply goes to genericWorker, so this call can block the main thread while
            // onCardCommandSyncResponse still runs elsewhere.
            this.sendOrQueueMessage(message, new Messenger(this.genericWorker.getHandler()));
        });

        t.start();

        try {
            // The boolean from await is not used. A timeout and a reply both lead to the null
            // check below.
            this.cardCommandLatch.await(timeOut, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A null response after the wait means no reply was stored, so FAIL is returned with
        // status bytes 0 and null data.
        if (this.cardCommandResponse == null) {
            this.cardCommandResponse = new CardCommandResponse((byte) 0, (byte) 0, null, ResultCode.FAIL);
        }

        return this.cardCommandResponse;
    }

    /**
     * Sync sender threads call this. replyTo is set before any queueing, so a parked request still
     * reaches its worker when onServiceConnected sends it through sendMessageToService.
     */
    private void sendOrQueueMessage(final Message message, final Messenger replyTo) {
        message.replyTo = replyTo;
        if (this.serviceMessenger == null) {
            if (this.initializedListener != null) {
                if (this.serviceLost) {
                    this.serviceLost = false;
                    this.initializeBiometrics(this.initializedListener);
                }

                // Like sendMessageToService, this keeps only one waiting message, and a sync
                // request queued here replaces any earlier one.
                this.pendingMessage = message;
            }
        } else {
            try {
                this.serviceMessenger.send(message);
            } catch (RemoteException e) {
                // A failed send is only printed. The waiting sync call then runs until its timeout
                // and returns its FAIL default.
                e.printStackTrace();
            }
        }
    }
}
