package com.zalrafen.constants;

/**
 * This class holds integer action and result codes and string keys. A key's identity is its string
 * value, not its constant name, and several values below differ from their names. Codes are unique
 * only within their own group.
 */
public final class ServiceConstants {

    // Credence service names
    public static final String CREDENCE_SERVICE = "com.zalrafen.service.SERVICE";
    /**
     * The service action string and package name appear together. ALGORITHMS_SERVICE and
     * ALGORITHMS_PACKAGE below follow the same action-plus-package pattern.
     */
    public static final String CREDENCE_PACKAGE = "com.zalrafen.service";
    public static final String CREDENCE_IMAGE_CAPTURE = "com.zalrafen.camera.IMAGE_CAPTURE";

    // Algorithm service names
    public static final String ALGORITHMS_SERVICE = "com.zalrafen.algorithms.SERVICE";
    public static final String ALGORITHMS_PACKAGE = "com.zalrafen.algorithms";

    /* General action */
    public final static int GET_CONFIGURATION = 1;
    public final static int GRAB_FINGERPRINT = 4;
    public final static int CAPTURE_IRISES = 5;
    public final static int CONVERT_WSQ = 6;
    public final static int CONVERT_KIND7 = 7;
    public final static int GET_FACE_QUALITY = 8;
    public final static int GET_FINGER_QUALITY = 9;
    public final static int FACE_CAMERA_PREVIEW = 10;
    public final static int FACE_CAMERA_CAPTURE = 11;
    public final static int CARD_COMMAND = 12;
    public final static int CHECK_ALGORITHM_LICENSES = 13;
    public final static int CONVERT_JPEG = 14;
    public final static int ENABLE_FILE_ACCESS_OVER_USB = 15;
    public final static int CONVERT_FMD = 16;
    public final static int COMPARE_FMD = 17;
    public final static int READ_NFC = 18;
    public final static int NFC_STATUS_UPDATE = 19;
    public final static int ENROLL_BIOMETRICS = 20;
    public final static int MATCH_BIOMETRICS = 21;
    public final static int CARD_STATUS_CHANGE = 22;
    public final static int GET_CARD_STATUS = 23;
    public final static int CARD_OPEN_COMMAND = 24;
    public final static int CAMERA_FLASH_CONTROL = 25;
    public final static int READ_MRZ = 26;
    public final static int CARD_CLOSE_COMMAND = 27;
    public final static int GET_PREFERENCES = 28;
    public final static int SET_PREFERENCES = 29;
    public final static int OPEN_MRZ = 30;
    public final static int CLOSE_MRZ = 31;
    public final static int EPASS_CARD_OPEN = 32;
    public final static int EPASS_CARD_COMMAND = 33;
    public final static int EPASS_CARD_CLOSE = 34;
    public final static int MRZ_STATUS_CHANGE = 35;
    public final static int CLOSE_FINGERPRINT = 36;
    public final static int SCARD_STATUS_CHANGE = 37;
    public final static int ICAO_READER_OPEN = 38;
    public final static int ICAO_READER_READ = 39;
    public final static int ICAO_READER_CLOSE = 40;
    public final static int CLOSE_IRIS = 41;
    public final static int DO_FW_UPDATE = 42;
    public final static int BC_CONVERT_FMD_TO_CCF = 43;
    public final static int BC_CONVERT_CCF_TO_FMD = 44;
    public final static int CREATE_WSQ_IMAGE = 45;
    public final static int GET_NFIQ_SCORE = 46;
    public final static int CARD_SYNC_COMMAND = 47;
    public final static int DECOMPRESS_WSQ = 48;
    /**
     * Top-level sync codes have no fixed offset from their asynchronous counterparts. For example,
     * GRAB_FINGERPRINT is 4 and GRAB_FINGERPRINT_SYNC is 49, while COMPARE_FMD is 17 and
     * COMPARE_FMD_SYNC is 53. Pair them by name, not by arithmetic.
     */
    public final static int GRAB_FINGERPRINT_SYNC = 49;
    public final static int CARD_CONNECT_SYNC = 50;
    public final static int CARD_DISCONNECT_SYNC = 51;
    public final static int OPEN_FINGERPRINT = 52;
    public final static int COMPARE_FMD_SYNC = 53;
    public final static int BC_CONVERT_FMD_TO_CCF_SYNC = 54;
    public final static int BC_CONVERT_CCF_TO_FMD_SYNC = 55;
    public final static int CONVERT_FMD_SYNC = 56;
    /**
     * Top-level action codes run from 1 to 57, and 2 and 3 are not assigned. Generic states occupy
     * 94–97, ON_PAUSE and CANCEL_CAPTURE take 98–99, and the nested classes start at 201, 300 and
     * 400. A new top-level code therefore goes at 58 or above and must stay below 94.
     */
    public final static int COMPARE_FMD_1_TO_N = 57;

    /*
     * Action states of services for controlling on pause
     */
    public final static int ON_PAUSE = 98;

    /*
     * Action states for cancelling on going operations
     */
    public final static int CANCEL_CAPTURE = 99;

    /*
     * Action command results
     */
    public final static int RESULT_OK = 1;
    /**
     * Result codes 1–4 take the same values as several action codes; for example, RESULT_OK and
     * GET_CONFIGURATION are both 1. A result is only meaningful where a result is expected and
     * must not be compared with action codes.
     */
    public final static int RESULT_FAIL = 2;
    public final static int RESULT_INTERMEDIATE = 3;
    public final static int RESULT_API_UNAVAILABLE = 4;

    /*
     * Generic system states
     */
    public final static int SYSTEM_NORMAL = 94;
    /**
     * These occupy 94–97, directly below ON_PAUSE (98) and CANCEL_CAPTURE (99), so 94–99 form one
     * contiguous block of non-action values.
     */
    public final static int TIMED_OUT = 95;
    public final static int SCREEN_OFF = 96;
    public final static int SYSTEM_OFF = 97;

    /*
     * Personalization Version strings
     */
    public final static String VERSION_NAME = "VERSION_NAME";
    public final static String VERSION_CODE = "VERSION_CODE";

    /*
     * Personalization Device Info
     */
    public final static String DEVICE_ID = "DEVICE_ID";
    public final static String PRODUCT_NAME = "PRODUCT_NAME";

    /*
     * Personalization Device info flags
     */
    public final static String FINGERPRINT_SCANNER = "FINGERPRINT_SCANNER";
    public final static String FINGERPRINT_SCANNER_TYPE =
            "FINGERPRINT_SCANNER_TYPE";
    /**
     * The value is "CARD", not "CARD_READER". Code that looks this flag up by its literal text has
     * to use "CARD".
     */
    public final static String CARD_READER = "CARD";
    public final static String FACE_CAMERA = "FACE_CAMERA";
    public final static String IRIS_SCANNER = "IRIS_SCANNER";
    public final static String USB_CAMERA = "USB_CAMERA";
    public final static String USB_FILE_ACCESS = "USB_FILE_ACCESS";
    public final static String FMD_MATCHER = "FMD_MATCHER";
    public final static String NFC_CARD = "NFC_CARD";
    public final static String MRZ_READER = "MRZ_READER";
    public final static String EPASSPORT_READER = "EPASSPORT_READER";

    /*
     * Personalization Device Info Results
     */
    public final static String DEVICE_FAMILY = "DEVICE_FAMILY";
    public final static String DEVICE_TYPE = "DEVICE_TYPE";

    /*
     * Personalization Face Camera data
     */
    public final static String FACE_FILEPATH = "FACE_FILEPATH";
    public final static String FACE_JPEG = "FACE_JPEG";
    public final static String FACE_PNG = "FACE_PNG";
    public final static String FACE_QUALITY = "FACE_QUALITY";

    /**
     * Face Camera image capture fields
     */
    public final static String USE_FLASH = "USE_FLASH";

    /*
     * Personalization fingerprint images
     */
    public final static String NONE = "NONE";
    /**
     * The top-level NONE is the String "NONE", while ICAO.NONE is the int -1. The two are
     * unrelated, so a static import of both needs qualification.
     */
    public final static String FAP10 = "FAP10";
    public final static String FAP20 = "FAP20";
    public final static String FAP30 = "FAP30";
    public final static String FAP45 = "FAP45";
    public final static String FAP50 = "FAP50";

    /*
     * Personalization fleshprint image types
     */
    public final static String SINGLE_FINGER = "SINGLE_FINGER";
    public final static String TWO_FINGERS = "TWO_FINGERS";
    public final static String TWO_FINGERS_SPLIT = "TWO_FINGERS_SPLIT";
    public final static String ROLL_SINGLE_FINGER = "ROLL_SINGLE_FINGER";
    public final static String FOUR_FINGERS = "FOUR_FINGERS";

    /*
     * Fleshprint personalization data
     */
    public final static String FP_BITMAP = "FP_BITMAP";
    public final static String FP_BITMAP_ARRAY = "FP_BITMAP_ARRAY";
    public final static String FP_BITMAP_FINGER1 = "FP_BITMAP_FINGER1";
    public final static String FP_BITMAP_FINGER2 = "FP_BITMAP_FINGER2";
    public final static String FP_FILEPATH = "FP_FILEPATH";
    public final static String FP_FILEPATH_ARRAY = "FP_FILEPATH_ARRAY";
    public final static String FP_FINGER1_FILEPATH = "FP_FINGER1_FILEPATH";
    public final static String FP_FINGER2_FILEPATH = "FP_FINGER2_FILEPATH";
    public final static String FP_ISO = "FP_ISO";
    public final static String FP_ISO_FINGER1 = "FP_ISO_FINGER1";
    public final static String FP_ISO_FINGER2 = "FP_ISO_FINGER2";
    public final static String FP_HINT = "FP_HINT";
    public final static String WSQ_FILEPATH = "WSQ_FILEPATH";
    public final static String WSQ_BITRATE = "WSQ_BITRATE";
    public final static String WSQ_ARRAY = "WSQ_ARRAY";
    public final static String WSQ_ARRAY_1 = "WSQ_ARRAY_1";
    public final static String WSQ_ARRAY_2 = "WSQ_ARRAY_2";
    public final static String FP_ARRAY = "FP_ARRAY";
    public final static String FINGER_QUALITY = "FINGER_QUALITY";
    public final static String NFIQ_SCORE_DATA = "NFIQ_SCORE_DATA";
    public final static String FP_RAW_IMAGE = "FP_RAW_IMAGE";
    public final static String FP_RAW_IMAGE_HINT = "FP_RAW_IMAGE_HINT";
    public final static String FP_RAW_IMAGE_1 = "FP_RAW_IMAGE_1";
    public final static String FP_RAW_IMAGE_2 = "FP_RAW_IMAGE_2";
    public final static String FP_FMD = "FP_FMD";
    public final static String FP_FORMAT = "FP_FORMAT";
    public final static String FMD_DATA_1 = "FMD_DATA_1";
    public final static String FMD_DATA_2 = "FMD_DATA_2";
    public final static String FP_SCORE = "FP_SCORE";
    public final static String ANSI_378_2004 = "ANSI_378_2004";
    public final static String ISO_19794_2_2005 = "ISO_19794_2_2005";

    /*
     * Iris personalization hint
     */
    public final static String BOTH_EYES = "BOTH_EYES";
    public final static String LEFT_EYE = "LEFT_EYE";
    public final static String RIGHT_EYE = "RIGHT_EYE";

    /*
     * Iris personalization bitmap and file paths
     */
    public final static String IRIS_LEFT_BITMAP = "IRIS_LEFT_BITMAP";
    public final static String IRIS_RIGHT_BITMAP = "IRIS_RIGHT_BITMAP";
    public final static String IRIS_LEFT_FILEPATH = "IRIS_LEFT_FILEPATH";
    public final static String IRIS_RIGHT_FILEPATH = "IRIS_RIGHT_FILEPATH";
    public final static String IRIS_STATUS = "IRIS_STATUS";
    public final static String IRIS_QUALITY_LEFT = "IRIS_QUALITY_LEFT";
    public final static String IRIS_QUALITY_RIGHT = "IRIS_QUALITY_RIGHT";
    public final static String KIND7_LEFT_FILEPATH = "KIND7_LEFT_FILEPATH";
    public final static String KIND7_RIGHT_FILEPATH = "KIND7_RIGHT_FILEPATH";

    /*
     * Smart Card reader API data
     */
    public final static String APDU = "APDU";
    public final static String PROTOCOL_T0_T1 = "PROTOCOL_T0_T1";

    /*
     * NFC (contactless) data
     */
    public final static String NFC_DATA = "NFC_DATA";

    /*
     * NFC (contactless) status string
     */
    public final static String NFC_STATUS_STRING = "NFC_STATUS_STRING";

    /*
     * 'Subject' data
     */
    public final static String SUBJECT_NAME = "SUBJECT NAME";
    /**
     * Unlike almost every other key, the subject keys use spaces ("SUBJECT ID", "SUBJECT NAME",
     * "STATUS STRING") or short forms ("GPS"). They must be copied exactly, not rebuilt from the
     * constant name.
     */
    public final static String SUBJECT_ID = "SUBJECT ID";
    public final static String STATUS_STRING = "STATUS STRING";
    public final static String SUBJECT_GPS = "GPS";
    public final static String SUBJECT_FPMATCH = "FPMATCH";
    public final static String SUBJECT_IRISMATCH = "IRISMATCH";
    public final static String SUBJECT_FACEMATCH = "FACEMATCH";
    public final static String SUBJECT_FACEIMAGE = "FACEIMAGE";

    /*
     * Smart card status data
     */
    public final static String CARD_PREVIOUS_STATUS = "CARD_PREVIOUS_STATUS";
    public final static String CARD_CURRENT_STATUS = "CARD_CURRENT_STATUS";
    public final static String CARD_ATR = "CARD_ATR";

    /*
     * Camera flash control
     */
    public final static String FLASH_STATE = "FLASH_STATE";

    /*
     * MRZ status and data
     */
    public final static String MRZ_STATUS_STRING = "MRZ_STATUS_STRING";
    public final static String MRZ_DATA_RAW_STRING = "MRZ_DATA_RAW_STRING";
    public final static String MRZ_DATA_RAW_BYTES = "MRZ_DATA_RAW_BYTES";
    public final static String MRZ_DATA_PARSED_STRING = "MRZ_DATA_PARSED_STRING";
    public final static String MRZ_PREVIOUS_STATUS = "MRZ_PREVIOUS_STATUS";
    /**
     * The value is "MRZ_CURRENT_STATUS" although the constant is MR_CURRENT_STATUS. Any bundle or
     * map key is the string value, so renaming the constant is harmless but changing the string is
     * not.
     */
    public final static String MR_CURRENT_STATUS = "MRZ_CURRENT_STATUS";

    /*
     * Shared preferences service intents
     */
    public final static String PREFERENCES_KEY = "PREFERENCES_KEY";
    public final static String PREFERENCES_VALUE = "PREFERENCES_VALUE";

    /*
     * BioCode API constants
     */
    public static final String BC_FMD_TO_CCF_INPUT = "BC_FMD_TO_CCF_INPUT";
    public static final String BC_FMD_TO_CCF_OUTPUT = "BC_FMD_TO_CCF_OUTPUT";
    public static final String BC_CCF_TO_FMD_INPUT = "BC_CCF_TO_FMD_INPUT";
    public static final String BC_CCF_TO_FMD_INPUT_SIZE_X = "BC_CCF_TO_FMD_INPUT_SIZE_X";
    public static final String BC_CCF_TO_FMD_INPUT_SIZE_Y = "BC_CCF_TO_FMD_INPUT_SIZE_Y";
    public static final String BC_CCF_TO_FMD_INPUT_RESOLUTION_X = "BC_CCF_TO_FMD_INPUT_RESOLUTION_X";
    public static final String BC_CCF_TO_FMD_INPUT_RESOLUTION_Y = "BC_CCF_TO_FMD_INPUT_RESOLUTION_Y";
    public static final String BC_CCF_TO_FMD_OUTPUT = "BC_CCF_TO_FMD_OUTPUT";

    /**
     * Face-engine method codes occupy 201–208. The string keys in this class repeat some top-level
     * and nested names, so check the value before reusing one.
     */
    public static class FaceEngine {
        // Methods
        public static final int DETECT = 201;
        public static final int ANALYZE = 202;
        public static final int CREATE_TEMPLATE = 203;
        public static final int COMPARE = 204;
        /**
         * Each face-engine sync code sits exactly 4 above its asynchronous counterpart. For
         * example, DETECT 201 becomes DETECT_SYNC 205, and COMPARE 204 becomes COMPARE_SYNC 208.
         * Adding a method needs both slots, or the offset no longer holds.
         */
        public static final int DETECT_SYNC = 205;
        public static final int ANALYZE_SYNC = 206;
        public static final int CREATE_TEMPLATE_SYNC = 207;
        public static final int COMPARE_SYNC = 208;

        // Face engine service image bitmap data and parameters
        public static final String FACE_BITMAP_BYTES = "FACE_BITMAP_BYTES";
        public static final String FACE_IMAGE_WIDTH = "FACE_IMAGE_WIDTH";
        public static final String FACE_IMAGE_HEIGHT = "FACE_IMAGE_HEIGHT";

        // Other fields used by Face engine service
        public static final String FACE_BITMAP = "FACE_BITMAP";
        public static final String FACE_RECT = "FACE_RECT";
        public static final String FACE_LANDMARK5 = "FACE_LANDMARK5";
        public static final String FACE_LANDMARK68 = "FACE_LANDMARK68";
        public static final String HEAD_POSE_ESTIMATION = "HEAD_POSE_ESTIMATION";
        public static final String HEAD_POSE_DIRECTION = "HEAD_POSE_DIRECTION";
        public static final String HAS_GLASSES = "HAS_GLASSES";
        public static final String DOMINANT_EMOTION = "DOMINANT_EMOTION";
        public static final String GENDER = "GENDER";
        public static final String AGE = "AGE";
        public static final String IMAGE_QUALITY = "IMAGE_QUALITY";
        public static final String TEMPLATE = "TEMPLATE";
        public static final String TEMPLATE_ONE = "TEMPLATE_ONE";
        public static final String TEMPLATE_TWO = "TEMPLATE_TWO";
        public static final String MATCH_SCORE = "MATCH_SCORE";
    }

    /**
     * ICAO codes share one class with ICAO keys. READ_DOCUMENT (300) is a method code, while NONE,
     * BAC and the DG values select what is read and live in a separate space.
     */
    public static class ICAO {

        // Methods
        public static final int READ_DOCUMENT = 300;

        // General ICAO stuff
        public static final int NONE = -1;
        /**
         * Each DG constant equals its data group number, for example DG11 = 11 and DG2 = 2. BAC
         * takes 0 and NONE takes -1, so neither can be mistaken for a group number.
         */
        public static final int BAC = 0;
        public static final int DG1 = 1;
        public static final int DG2 = 2;
        public static final int DG3 = 3;
        public static final int DG7 = 7;
        public static final int DG11 = 11;
        public static final int DG12 = 12;
        public static final String INTERMEDIATE_CODE = "INTERMEDIATE_CODE";
        /**
         * The value carries an "ICAO_" prefix that the constant name lacks. It therefore does not
         * equal the top-level FP_HINT or any other "HINT" text.
         */
        public static final String HINT = "ICAO_HINT";
        public static final String DATE_OF_BIRTH = "DATE_OF_BIRTH";
        /**
         * The value is "EXPIRATION", not "DATE_OF_EXPIRY". Keys are matched on the string value,
         * so renaming the constant does not change what it reads.
         */
        public static final String DATE_OF_EXPIRY = "EXPIRATION";
        public static final String DOCUMENT_NUMBER = "DOCUMENT_NUMBER";
        public static final String PRIMARY_ID = "PRIMARY_ID";
        public static final String SECONDARY_ID = "SECONDARY_ID";
        public static final String DOCUMENT_CODE = "DOCUMENT_CODE";
        public static final String ISSUING_STATE = "ISSUING_STATE";
        public static final String NATIONALITY = "NATIONALITY";
        /**
         * This has the same string as FaceEngine.GENDER. If both are put into one bundle or map,
         * they address the same entry and the later write replaces the earlier one.
         */
        public static final String GENDER = "GENDER";
        public static final String OP_DATA_ONE = "OP_DATA_ONE";
        public static final String OP_DATA_TWO = "OP_DATA_TWO";
        public static final String FACE_IMAGE = "FACE_IMAGE";
        public static final String FP_IMAGE_BYTES = "FP_IMAGE_BYTES";
        public static final String FP_IMAGE_PATH = "FP_IMAGE_PATH";
        public static final String FP_IMAGE_WIDTH = "FP_IMAGE_WIDTH";
        public static final String FP_IMAGE_HEIGHT = "FP_IMAGE_HEIGHT";
        public static final String FP_POSITIONS = "FP_POSITIONS";
        public static final String DG3_FP_DONE = "DG3_FP_DONE";
        public static final String SIGNATURE_IMAGE = "SIGNATURE_IMAGE";

        // More specific data, belonging to DG11
        public static final String NAME_OF_HOLDER = "NAME_OF_HOLDER";
        public static final String OTHER_NAMES = "OTHER_NAMES";
        public static final String PERSONAL_NUMBER = "PERSONAL_NUMBER";
        public static final String FULL_DOB = "FULL_DOB";
        public static final String PLACE_OF_BIRTH = "PLACE_OF_BIRTH";
        public static final String PERMANENT_ADDRESS = "PERMANENT_ADDRESS";
        public static final String PHONE_NUMBER = "PHONE_NUMBER";
        public static final String PROFESSION = "PROFESSION";
        public static final String TITLE = "TITLE";
        public static final String PERSONAL_SUMMARY = "PERSONAL_SUMMARY";
        public static final String PROOF_OF_CITIZENSHIP = "PROOF_OF_CITIZENSHIP";
        public static final String OTHER_VALID_TD_NUMBERS = "OTHER_VALID_TD_NUMBERS";
        public static final String CUSTODY_INFORMATION = "CUSTODY_INFORMATION";

        // More specific data, belonging to DG12
        public static final String ISSUING_AUTHORITY = "ISSUING_AUTHORITY";
        public static final String DATE_OF_ISSUE = "DATE_OF_ISSUE";
        public static final String NAME_OF_OTHER_PERSONS = "NAME_OF_OTHER_PERSONS";
        public static final String ENDORSEMENT_OBSERVATIONS = "ENDORSEMENT_OBSERVATIONS";
        public static final String TAX_EXIT_REQS = "TAX_EXIT_REQS";
        public static final String IMAGE_OF_FRONT = "IMAGE_OF_FRONT";
        public static final String IMAGE_OF_REAR = "IMAGE_OF_REAR";
        public static final String DATE_TIME_OF_PERSONALIZATION = "DATE_TIME_OF_PERSONALIZATION";
        public static final String PERSONALIZATION_SYSTEM_SERIAL_NUMBER = "PERSONALIZATION_SYSTEM_SERIAL_NUMBER";
    }

    /**
     * Database method codes occupy 400–405. The int flags and types below are small values carried
     * under the string keys of this class.
     */
    public static class Database {

        // Methods
        public static final int ENROLL = 400;
        public static final int UPDATE = 401;
        public static final int READ = 402;
        public static final int VERIFY = 403;
        public static final int MATCH = 404;
        public static final int DELETE = 405;

        // General flags
        public static final String FLAG = "FLAG";
        /**
         * These are framing values for the FLAG key. A payload sent in one piece uses
         * MSG_START_END (2). A split payload goes START (0), then MIDDLE (3) any number of times,
         * then END (1). The numbers are not in sequence order, so compare them for equality, never
         * by size.
         */
        public static final int MSG_START = 0;
        public static final int MSG_END = 1;
        public static final int MSG_START_END = 2;
        public static final int MSG_MIDDLE = 3;
        public static final String ID = "ID";
        public static final String BIOMETRIC_TYPE = "BIOMETRIC_TYPE";
        /**
         * These are values for the BIOMETRIC_TYPE key, not keys themselves. They reuse 0–2, which
         * are also MSG_START, MSG_END and MSG_START_END, so read them only from BIOMETRIC_TYPE.
         */
        public static final int FINGERPRINT = 0;
        public static final int FACE = 1;
        public static final int IRIS = 2;
        public static final String BIO_INDEX = "BIO_INDEX";
        public static final String IMAGE_INDEX = "IMAGE_INDEX";
        public static final String IMAGE_DATA = "IMAGE_DATA";
        public static final String TEMPLATE_DATA = "TEMPLATE_DATA";
        public static final String DPI = "DPI";
        public static final String STATUS = "STATUS";
        /**
         * This has the same string as FaceEngine.MATCH_SCORE. Within one bundle the two keys are
         * indistinguishable.
         */
        public static final String MATCH_SCORE = "MATCH_SCORE";
    }

}
