/*
 * Declares the device API a client app sees: lifecycle calls, capability getters, and a family of
 * methods for each reader, each paired with a callback interface that receives the outcome. The
 * example app calls initializeBiometrics, waits for onInitialized, then uses the getters and
 * capture calls, and ends with finalizeBiometrics. Grab listeners may be called several times, and
 * a caller keeps waiting past INTERMEDIATE reports until OK or FAIL arrives. The nested enums are
 * shared by many listeners, so adding a constant affects every caller that switches over them.
 */
package com.zalrafen.biometrics;

import android.graphics.Bitmap;

import com.zalrafen.icao.ICAODocumentData;
import com.zalrafen.icao.ICAOReadIntermediateCode;

/**
 * Device-level operations of the biometric service: initialization, device information, card,
 * ePassport, MRZ, fingerprint and iris readers, and fingerprint conversions. Results arrive
 * through the listener passed to each call, except for the *Sync methods, which block for at most
 * timeout milliseconds and return a response object.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public interface Biometrics {

    /**
     * INTERMEDIATE marks a progress report, such as a preview image, before the final OK or FAIL.
     */
    enum ResultCode {
        OK,
        FAIL,
        INTERMEDIATE
    }

    /**
     * Why a reader was closed: on request (NORMAL), after a timeout, or because the screen or the
     * system was turned off.
     */
    enum CloseReasonCode {
        NORMAL,
        TIMEOUT,
        SCREEN_OFF,
        SYSTEM_OFF
    }

    // Chooses the capture mode for grabFingerprint; which listener overload is passed decides the
    // shape of the result, such as separate left and right data for the Full listener or arrays
    // for the Multi listener.
    enum ScanType {
        SINGLE_FINGER,
        TWO_FINGERS,
        TWO_FINGERS_SPLIT,
        ROLL_SINGLE_FINGER,
        FOUR_FINGERS
    }

    enum EyeSelection {
        LEFT_EYE,
        RIGHT_EYE,
        BOTH_EYES
    }

    /**
     * NONE when the device has no fingerprint scanner or reported an unknown type.
     */
    enum FingerprintScannerType {
        NONE,
        FAP10,
        FAP20,
        FAP30,
        FAP45,
        FAP50
    }

    // The ANSI and ISO minutiae template formats; the same value must describe the bytes passed to
    // or expected from convertToFMD and compareFMD.
    enum FMDFormat {
        ANSI_378_2004,
        ISO_19794_2_2005
    }

    /**
     * Read by name from the service's reply, so the constant names must match the names the
     * service sends. InvalidDevice is the value until the service has answered.
     */
    enum DeviceFamily {
        InvalidDevice,
        Trident,
        CredenceOne
    }

    /**
     * Read by name from the service's reply, like DeviceFamily.
     */
    enum DeviceType {
        /**
         * Holds the same constants as DeviceFamily, but as a separate type, so a value of one
         * cannot be passed where the other is expected.
         */
        InvalidDevice,
        Trident,
        CredenceOne
    }

    // The example treats this callback as the point after which getters such as getProductName can
    // be called.
    interface OnInitializedListener {
        /**
         * Gets the version name reported by the service, then a version string fixed by this
         * library.
         */
        void onInitialized(ResultCode resultCode, String serviceVersion, String version);
    }

    // Reports the open and close of the reader that cardOpenCommand opens; the close comes with a
    // CloseReasonCode.
    interface CardReaderStatusListener {
        void onCardReaderOpen(ResultCode resultCode);
        void onCardReaderClosed(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnCardStatusListener {
        /**
         * ATR is the card's answer-to-reset, given as a string; the statuses are plain ints with
         * no enum here.
         */
        void onCardStatusChange(String ATR, int previousStatus, int currentStatus);
    }

    interface OnCardCommandListener {
        /**
         * sw1 and sw2 are the two status-word bytes that end a card response.
         */
        void onCardCommandComplete(ResultCode resultCode, byte sw1, byte sw2, byte[] data);
    }

    /**
     * Only accepted by the deprecated cardCommand overload, which never calls it.
     */
    interface OnCardCommandSyncResultListener {
    }

    interface OnEktpCardReadListener {
        /**
         * Unlike the other listeners, the method name starts with a capital O, and implementers
         * must match it exactly.
         */
        void OnEktpCardRead(ResultCode resultCode, String status, byte[] data);
    }

    interface PreferencesListener {
        void onPreferences(ResultCode resultCode, String key, String value);
    }

    interface OnFingerprintGrabbedListener {
        void onFingerprintGrabbed(ResultCode resultCode, Bitmap bitmap, byte[] iso,
                                  String filepath, String status);
        void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    // Same shape as OnFingerprintGrabbedListener, with a rawImage byte array added before status.
    interface OnFingerprintGrabbedRawListener {
        void onFingerprintGrabbed(ResultCode resultCode, Bitmap bitmap, byte[] iso,
                                  String filepath, byte[] rawImage, String status);
        void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    /**
     * For two-finger scans, the left and right fingers come as separate bitmaps, ISO templates
     * and file paths beside the whole image.
     */
    interface OnFingerprintGrabbedFullListener {
        void onFingerprintGrabbed(ResultCode resultCode, Bitmap bitmap, Bitmap bitmapLeft,
                                  Bitmap bitmapRight, byte[] iso, byte[] isoLeft, byte[] isoRight,
                                  String filepath, String filepathLeft, String filepathRight,
                                  String status);
        void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    // Adds a WSQ file path and an int nfiqScore to the basic grab result.
    interface OnFingerprintGrabbedWSQListener {
        void onFingerprintGrabbed(ResultCode resultCode, Bitmap bitmap, byte[] iso,
                                  String filepath, String wsqFilepath, String status,
                                  int nfiqScore);
        void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    // The only grab listener without a close callback, so a caller using it gets no report of the
    // reader closing; with a single method it is also the only grab listener a lambda can
    // implement.
    interface OnMultiFingerprintGrabbedListener {
        void onFingerprintGrabbed(ResultCode resultCode, Bitmap bitmap, Bitmap[] bitmaps,
                                  String filepath, String[] filepaths, String status);
    }

    // Passed to openFingerprintReader; it pairs an open report carrying a status string with a
    // close report carrying a reason.
    interface FingerprintReaderStatusListener {
        void onOpenFingerprintReader(ResultCode resultCode, String status);
        void onCloseFingerprintReader(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    // The FMDToCCFSyncResponse from convertFMDToCCFSync carries the same ccf bytes in a response
    // object.
    interface OnFMDToCCFConversionListener {
        void onFMDToCCFConversion(ResultCode resultCode, byte[] ccf);
    }

    interface OnCCFToFMDConversionListener {
        void onCCFToFMDConversion(ResultCode resultCode, byte[] fmd);
    }

    interface OnIrisesCapturedListener {
        void onIrisesCaptured(ResultCode resultCode, Bitmap bitmapLeft, Bitmap bitmapRight,
                              String filepathLeft, String filepathRight, String status);
        void onCloseIrisScanner(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnGetFingerQualityListener {
        void onGetFingerQuality(ResultCode resultCode, int quality);
    }

    /**
     * Accepted by the getFingerQuality(String, ...) overload, which reports as for a bitmap.
     */
    interface OnFingerQualityListener extends OnGetFingerQualityListener {
    }

    interface OnConvertToFMDListener {
        void onConvertToFMD(ResultCode resultCode, byte[] fmd);
    }

    // The score is a float here, while face comparison in CompareFaceSyncResponse uses an int.
    interface OnCompareFMDListener {
        void onCompareFMD(ResultCode resultCode, float score);
    }

    interface OnMRZReaderListener {
        /**
         * Given to readMRZ for one read, or to registerOnMRZReaderListener to receive reads that
         * were not requested.
         */
        void onMRZRead(ResultCode resultCode, String status, byte[] data, String rawData,
                       String parsedData);
    }

    interface MRZStatusListener {
        void onMRZOpen(ResultCode resultCode);
        void onMRZClose(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    interface OnMRZDocumentStatusListener {
        /**
         * Registered through registerMRZDocumentStatusListener and given the document state before
         * and after each change.
         */
        void onMRZDocumentStatusChange(int previousStatus, int currentStatus);
    }

    interface EPassportReaderStatusListener {
        void onEPassportReaderOpen(ResultCode resultCode);
        void onEPassportReaderClosed(ResultCode resultCode, CloseReasonCode closeReasonCode);
    }

    // Same shape as OnCardCommandListener, for APDUs sent through ePassportCommand.
    interface OnEPassportCommandListener {
        void onEPassportCommandComplete(ResultCode resultCode, byte sw1, byte sw2, byte[] data);
    }

    interface OnEPassportStatusListener {
        /**
         * Registered through registerEPassportStatusListener.
         */
        void onEPassportCardStatusChange(int previousStatus, int currentStatus);
    }

    /**
     * Called once per data group read. documentData holds every group read so far.
     */
    interface ICAODocumentReadListener {
        void onICAODocumentRead(ResultCode resultCode, ICAOReadIntermediateCode stage,
                                String hint, ICAODocumentData documentData);
    }

    // The method is named onConvertToWsq even though the interface says Compress, and implementers
    // must override that name.
    interface OnCompressToWSQListener {
        void onConvertToWsq(ResultCode resultCode, String wsqFilepath);
    }

    interface OnDecompressWSQListener {
        void onDecompressWsq(ResultCode resultCode, byte[] rawData);
    }

    // The example waits for onInitialized before making any other call.
    void initializeBiometrics(OnInitializedListener listener);
    // The example passes false for stopService when it is done.
    void finalizeBiometrics(boolean stopService);

    // These register long-lived listeners for events outside any single request, unlike the
    // per-call listeners of the methods below.
    void registerCardStatusListener(OnCardStatusListener listener);
    void registerOnMRZReaderListener(OnMRZReaderListener listener);
    void registerMRZDocumentStatusListener(OnMRZDocumentStatusListener listener);
    void registerEPassportStatusListener(OnEPassportStatusListener listener);

    String getServiceVersion();
    String getSDKJarVersion();
    String getDeviceID();
    // Capability getters answer directly, without a listener; the example reads getProductName
    // only after onInitialized.
    boolean hasCardReader();
    boolean hasFingerprintScanner();
    FingerprintScannerType getFingerprintScannerType();
    boolean hasIrisScanner();
    boolean hasNFCCardReader();
    boolean hasMRZReader();
    boolean hasUSBCamera();
    boolean hasFMDMatcher();
    boolean hasUSBFileAccessEnabling();
    String getProductName();
    DeviceFamily getDeviceFamily();
    DeviceType getDeviceType();

    void cancelCapture();
    boolean cameraTorchEnable(boolean flash_state);

    // cardOpenCommand, cardCommand and cardCloseCommand form the open, send, close cycle of the
    // card reader.
    void cardOpenCommand(CardReaderStatusListener listener);
    void cardCloseCommand();
    void cardCommand(ApduCommand APDUCommand, boolean protocolT0T1,
                     OnCardCommandListener listener);
    // Both the overload and its protocol flag are deprecated; the OnCardCommandListener form is
    // the one that delivers the card's response.
    @Deprecated
    void cardCommand(ApduCommand APDUCommand, @Deprecated boolean protocolT0T1,
                     OnCardCommandSyncResultListener listener);
    boolean cardConnectSync(int timeout);
    boolean cardDisconnectSync(int timeout);
    // The command code is passed to the service as is.
    void ektpCardReadCommand(int command, byte[] data, OnEktpCardReadListener listener);

    FingerprintSyncResponse grabFingerprintSync(int timeout);
    // Overloads without saveToDisk save the capture to disk.
    void grabFingerprint(ScanType scanType, OnFingerprintGrabbedListener listener);
    // Most grab listeners declare two methods, so they cannot be lambdas and the example passes an
    // anonymous class; with saveToDisk and a lambda, only OnMultiFingerprintGrabbedListener fits.
    void grabFingerprint(ScanType scanType, boolean saveToDisk,
                         OnFingerprintGrabbedListener listener);
    void grabFingerprint(ScanType scanType, boolean saveToDisk,
                         OnFingerprintGrabbedRawListener listener);
    void grabFingerprint(ScanType scanType, OnFingerprintGrabbedFullListener listener);
    void grabFingerprint(ScanType scanType, boolean saveToDisk,
                         OnFingerprintGrabbedFullListener listener);
    void grabFingerprint(ScanType scanType, OnFingerprintGrabbedWSQListener listener);
    void grabFingerprint(ScanType scanType, boolean saveToDisk,
                         OnFingerprintGrabbedWSQListener listener);
    void grabFingerprint(ScanType scanType, boolean saveToDisk,
                         OnMultiFingerprintGrabbedListener listener);
    void openFingerprintReader(FingerprintReaderStatusListener listener);
    void closeFingerprintReader();

    void convertFMDToCCF(byte[] FMDTemplate, OnFMDToCCFConversionListener listener);
    // This overload lacks the image size and resolution that the replacement below takes.
    @Deprecated
    void convertCCFToFMD(byte[] CCFTemplate, OnCCFToFMDConversionListener listener);
    // sizeX, sizeY, resolutionX and resolutionY are shorts, so values above 32767 cannot be
    // passed.
    void convertCCFToFMD(byte[] ccfTemplate, short sizeX, short sizeY, short resolutionX,
                         short resolutionY, OnCCFToFMDConversionListener listener);
    FMDToCCFSyncResponse convertFMDToCCFSync(byte[] FMDTemplate, int timeout);
    CCFToFMDSyncResponse convertCCFToFMDSync(byte[] CCFTemplate, short sizeX, short sizeY,
                                             short resolutionX, short resolutionY, int timeout);

    void captureIrises(EyeSelection eyeSelection, OnIrisesCapturedListener listener);
    void closeIrisScanner();

    void getFingerQuality(Bitmap bitmap, OnGetFingerQualityListener listener);
    // Takes an absolute file path instead of a bitmap.
    void getFingerQuality(String absFilePath, OnFingerQualityListener listener);
    // The input is either a bitmap or WSQ bytes; format chooses which template standard is
    // produced.
    void convertToFMD(Bitmap inputBitmapImage, FMDFormat format, OnConvertToFMDListener listener);
    void convertToFMD(byte[] wsqArray, FMDFormat format, OnConvertToFMDListener listener);
    ConvertToFMDSyncResponse convertToFMDSync(Bitmap inputImage, FMDFormat format, int timeout);
    ConvertToFMDSyncResponse convertToFMDSync(byte[] wsqArray, FMDFormat format, int timeout);
    // The one format argument applies to both templates.
    void compareFMD(byte[] FMDOne, byte[] FMDTwo, FMDFormat format, OnCompareFMDListener listener);
    CompareFMDSyncResponse compareFMDSync(byte[] FMDOne, byte[] FMDTwo, FMDFormat format,
                                          int timeout);

    // openMRZ and closeMRZ bracket the reader; readMRZ delivers the read itself.
    void readMRZ(OnMRZReaderListener listener);
    void openMRZ(MRZStatusListener listener);
    void closeMRZ();

    // Both report through onPreferences with the key and value.
    void setPreferences(String key, String value, PreferencesListener listener);
    void getPreferences(String key, PreferencesListener listener);

    // Mirrors the card reader's open, command and close cycle for the ePassport reader.
    void ePassportOpenCommand(EPassportReaderStatusListener listener);
    void ePassportCloseCommand();
    void ePassportCommand(ApduCommand APDU, boolean protocolT0T1,
                          OnEPassportCommandListener listener);
    // Takes the three MRZ fields from which ICAO basic access control derives its key, all as
    // strings.
    void readICAODocument(String dateOfBirth, String documentNumber, String dateOfExpiry,
                          ICAODocumentReadListener listener);

    // bitrate must lie in 0..1.
    void compressToWSQ(String absFilePath, float bitrate, OnCompressToWSQListener listener);
    // Reads from a file path, or from bytes in the overload below; both report the decompressed
    // rawData.
    void decompressWSQ(String absFilePath, OnDecompressWSQListener listener);
    void decompressWSQ(byte[] WSQArray, OnDecompressWSQListener listener);
}
