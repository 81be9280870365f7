/*
 * Defines the shared vocabulary between a client and a service. It holds string action and package
 * names for reaching the service, integer message IDs that select an API, and integer result
 * codes. It also holds the string keys under which key-value payloads carry arguments and results.
 * Message IDs are grouped by numeric range, and five ID arrays let a caller classify an ID by
 * membership. The nested classes repeat some top-level IDs under shorter names, so both spellings
 * hold the same value, and add keys for the database, document-reader, face and fingerprint
 * engines. Nothing here holds state or runs code.
 */
package com.zalrafen.constants;

/**
 * Every primitive and String field below is a constant variable, so Java copies its value into
 * each class that reads it at compile time. Changing a number or key text here reaches
 * already-compiled code only after that code is rebuilt. Client and service must agree on every
 * value, or messages are misread.
 */
public final class ServiceConstants {

    /* App package names and app specific intents */
    public static final String CREDENCE_SERVICE = "com.zalrafen.service.SERVICE";
    /**
     * Each *_SERVICE action has a matching *_PACKAGE whose text is that action's prefix. They are
     * separate literals, so renaming a package means editing both strings.
     */
    public static final String CREDENCE_PACKAGE = "com.zalrafen.service";
    public static final String CREDENCE_IMAGE_CAPTURE = "com.zalrafen.camera.IMAGE_CAPTURE";
    public static final String ALGORITHMS_SERVICE = "com.zalrafen.algorithms.SERVICE";
    public static final String ALGORITHMS_PACKAGE = "com.zalrafen.algorithms";

    /** Field to designate which API to use.
     * Value is integer representing API/MESSAGE ID.
     */
    public static final int GET_CONFIGURATION = 1;
    /**
     * Message IDs run from 1 to 59, with 2 and 3 unused. Any lookup keyed by ID must treat a gap
     * as an unknown message rather than assume every number in range is defined.
     */
    public static final int GRAB_FINGERPRINT = 4;
    public static final int CAPTURE_IRISES = 5;
    public static final int CONVERT_WSQ = 6;
    public static final int CONVERT_KIND7 = 7;
    public static final int GET_FACE_QUALITY = 8;
    public static final int GET_FINGER_QUALITY = 9;
    public static final int FACE_CAMERA_PREVIEW = 10;
    public static final int FACE_CAMERA_CAPTURE = 11;
    public static final int CARD_COMMAND = 12;
    public static final int CHECK_ALGORITHM_LICENSES = 13;
    public static final int CONVERT_JPEG = 14;
    public static final int ENABLE_FILE_ACCESS_OVER_USB = 15;
    public static final int CONVERT_FMD = 16;
    public static final int COMPARE_FMD = 17;
    public static final int READ_NFC = 18;
    public static final int NFC_STATUS_UPDATE = 19;
    public static final int ENROLL_BIOMETRICS = 20;
    public static final int MATCH_BIOMETRICS = 21;
    public static final int CARD_STATUS_CHANGE = 22;
    public static final int GET_CARD_STATUS = 23;
    public static final int CARD_OPEN_COMMAND = 24;
    public static final int CAMERA_FLASH_CONTROL = 25;
    public static final int READ_MRZ = 26;
    public static final int CARD_CLOSE_COMMAND = 27;
    public static final int GET_PREFERENCES = 28;
    public static final int SET_PREFERENCES = 29;
    public static final int OPEN_MRZ = 30;
    public static final int CLOSE_MRZ = 31;
    /**
     * EPASS_CARD_OPEN, EPASS_CARD_COMMAND and EPASS_CARD_CLOSE take the consecutive IDs 32 to 34.
     * Other open/use/close families are not consecutive: CARD_COMMAND is 12 while
     * CARD_OPEN_COMMAND is 24 and CARD_CLOSE_COMMAND is 27.
     */
    public static final int EPASS_CARD_OPEN = 32;
    public static final int EPASS_CARD_COMMAND = 33;
    public static final int EPASS_CARD_CLOSE = 34;
    public static final int MRZ_STATUS_CHANGE = 35;
    public static final int CLOSE_FINGERPRINT = 36;
    public static final int SCARD_STATUS_CHANGE = 37;
    //ICAO READER
    public static final int ICAO_READER_OPEN = 38;
    /**
     * ICAO_READER_OPEN, ICAO_READER_READ and ICAO_READER_CLOSE are 38 to 40. These are separate
     * numbers from the document IDs 300 to 302 below, and none of 38 to 40 appears in
     * ICAO_API_IDS.
     */
    public static final int ICAO_READER_READ = 39;
    public static final int ICAO_READER_CLOSE = 40;
    public static final int CLOSE_IRIS = 41;
    public static final int DO_FW_UPDATE = 42;
    public static final int BC_CONVERT_FMD_TO_CCF = 43;
    public static final int BC_CONVERT_CCF_TO_FMD = 44;
    public static final int CREATE_WSQ_IMAGE = 45;
    public static final int GET_NFIQ_SCORE = 46;
    /**
     * The *_SYNC IDs between 47 and 56 are numbers of their own, not flags added to a base ID. For
     * example, COMPARE_FMD is 17 and COMPARE_FMD_SYNC is 53, so a handler keyed by ID sees them as
     * two different messages.
     */
    public static final int CARD_SYNC_COMMAND = 47;
    public static final int DECOMPRESS_WSQ = 48;
    public static final int GRAB_FINGERPRINT_SYNC = 49;
    public static final int CARD_CONNECT_SYNC = 50;
    public static final int CARD_DISCONNECT_SYNC = 51;
    public static final int OPEN_FINGERPRINT = 52;
    public static final int COMPARE_FMD_SYNC = 53;
    public static final int BC_CONVERT_FMD_TO_CCF_SYNC = 54;
    public static final int BC_CONVERT_CCF_TO_FMD_SYNC = 55;
    public static final int CONVERT_FMD_SYNC = 56;
    public static final int COMPARE_FMD_1_TO_N = 57;
    /**
     * The _ID suffix separates these ints from the string keys GET_PROVIDERS_DETAILS and
     * SWITCH_MOBILE_DATA_FLAG, which have similar names but a different type and role.
     */
    public static final int GET_PROVIDERS_DETAILS_ID = 58;
    public static final int SWITCH_MOBILE_DATA_ID = 59;

    //Auxiliary Message IDs
    public static final int ON_PAUSE = 98;
    /**
     * IDs 98 and 99 sit above the 94 to 97 system-event result codes and below the face block at
     * 201. They collide with no other message ID.
     */
    public static final int CANCEL_CAPTURE = 99;

    // Face API IDs
    public static final int DETECT = 201;
    /**
     * Each face *_SYNC ID is its base ID plus 4. DETECT 201 pairs with DETECT_SYNC 205, and
     * COMPARE 204 pairs with COMPARE_SYNC 208, so the two groups stay in parallel order.
     */
    public static final int ANALYZE = 202;
    public static final int CREATE_TEMPLATE = 203;
    public static final int COMPARE = 204;
    public static final int DETECT_SYNC = 205;
    public static final int ANALYZE_SYNC = 206;
    public static final int CREATE_TEMPLATE_SYNC = 207;
    public static final int COMPARE_SYNC = 208;

    // ICAO API IDs
    public static final int READ_DOCUMENT = 300;
    /**
     * Of these three, only READ_DOCUMENT is repeated in the ICAO nested class. The other two can
     * be reached only through the top-level names.
     */
    public static final int READ_SPECIFIC_DOCUMENT = 301;
    public static final int GENERATE_IS_CERTIFICATE_REQUEST = 302;

    // Database API IDs
    public static final int ENROLL = 400;
    /**
     * ENROLL to DELETE (400 to 405) are repeated in the Database nested class. MATCH_FACE (406) is
     * not, although it is listed in DATABASE_API_IDS.
     */
    public static final int UPDATE = 401;
    public static final int READ = 402;
    public static final int VERIFY = 403;
    public static final int MATCH = 404;
    public static final int DELETE = 405;
    public static final int MATCH_FACE = 406;

    /* API ID arrays which can be used to determine the type (class) of a provider */
    public static final int[] FINGERPRINT_API_IDS = {CONVERT_WSQ, GET_FINGER_QUALITY, CONVERT_FMD, COMPARE_FMD,
            BC_CONVERT_FMD_TO_CCF, BC_CONVERT_CCF_TO_FMD, CREATE_WSQ_IMAGE, GET_NFIQ_SCORE, DECOMPRESS_WSQ,
            COMPARE_FMD_SYNC, BC_CONVERT_FMD_TO_CCF_SYNC, BC_CONVERT_CCF_TO_FMD_SYNC, CONVERT_FMD_SYNC, COMPARE_FMD_1_TO_N};
    /**
     * The five classification arrays share no ID, so a given ID matches at most one of them. Their
     * sizes are: fingerprint 14, iris 3, face 12, ICAO 3 and database 7. Many IDs are in none,
     * such as GET_CONFIGURATION (1), GRAB_FINGERPRINT (4), CLOSE_FINGERPRINT (36) and
     * OPEN_FINGERPRINT (52). A membership test on those returns no class.
     */
    public static final int[] IRIS_API_IDS = {CAPTURE_IRISES, CONVERT_KIND7, CLOSE_IRIS};
    /**
     * Membership is needed here because a range test would miss part of this array. The face array
     * mixes IDs from the main range (8, 10, 11, 25) with the whole 201 to 208 block.
     */
    public static final int[] FACE_API_IDS = {GET_FACE_QUALITY, FACE_CAMERA_PREVIEW, FACE_CAMERA_CAPTURE,
            CAMERA_FLASH_CONTROL, DETECT, ANALYZE, CREATE_TEMPLATE, COMPARE, DETECT_SYNC, ANALYZE_SYNC,
            CREATE_TEMPLATE_SYNC, COMPARE_SYNC};
    /**
     * This array holds only 300 to 302. The reader IDs 38 to 40 and the EPASS_CARD IDs 32 to 34
     * classify as no provider type.
     */
    public static final int[] ICAO_API_IDS = {READ_DOCUMENT, READ_SPECIFIC_DOCUMENT, GENERATE_IS_CERTIFICATE_REQUEST};
    /**
     * MATCH_FACE is listed here and not in FACE_API_IDS. A classification by membership therefore
     * assigns 406 to the database class.
     */
    public static final int[] DATABASE_API_IDS = {ENROLL, UPDATE, READ, VERIFY, MATCH, DELETE, MATCH_FACE};

    /* Result codes.
     * Value is integer representing result. */
    public static final int RESULT_OK = 1;
    /**
     * Result codes 1 to 5 reuse numbers that are also message IDs; for example, RESULT_OK and
     * GET_CONFIGURATION are both 1. An int's meaning depends on which field of a message it was
     * read from.
     */
    public static final int RESULT_FAIL = 2;
    public static final int RESULT_INTERMEDIATE = 3;
    public static final int RESULT_API_UNAVAILABLE = 4;
    public static final int RESULT_WARNING = 5;
    /* Result codes which signal a particular system event. */
    public static final int SYSTEM_NORMAL = 94;
    public static final int TIMED_OUT = 95;
    public static final int SCREEN_OFF = 96;
    public static final int SYSTEM_OFF = 97;

    /* Key elements used to reference Bundle payload data objects.
     * Service to Client keys */
    public static final String VERSION_NAME = "VERSION_NAME";
    public static final String VERSION_CODE = "VERSION_CODE";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String PRODUCT_NAME = "PRODUCT_NAME";
    public static final String FINGERPRINT_SCANNER = "FINGERPRINT_SCANNER";
    public static final String FINGERPRINT_SCANNER_TYPE = "FINGERPRINT_SCANNER_TYPE";
    /**
     * The key text is "CARD", not the field name. Code that spells this key as a literal must use
     * "CARD".
     */
    public static final String CARD_READER = "CARD";
    public static final String FACE_CAMERA = "FACE_CAMERA";
    public static final String IRIS_SCANNER = "IRIS_SCANNER";
    public static final String USB_CAMERA = "USB_CAMERA";
    public static final String USB_FILE_ACCESS = "USB_FILE_ACCESS";
    public static final String FMD_MATCHER = "FMD_MATCHER";
    public static final String NFC_CARD = "NFC_CARD";
    public static final String MRZ_READER = "MRZ_READER";
    public static final String EPASSPORT_READER = "EPASSPORT_READER";
    public static final String DEVICE_FAMILY = "DEVICE_FAMILY";
    public static final String DEVICE_TYPE = "DEVICE_TYPE";
    public static final String GET_PROVIDERS_DETAILS = "GET_PROVIDERS_DETAILS";
    public static final String SWITCH_DATA_STATUS_MESSAGE = "SWITCH_DATA_STATUS_MESSAGE";

    /* Client to Service Keys */
    // Face API bundle keys
    public static final String FACE_FILEPATH = "FACE_FILEPATH";
    /**
     * FACE_QUALITY is a payload key, while GET_FACE_QUALITY (8) is the message ID. The two share a
     * word but not a type.
     */
    public static final String FACE_JPEG = "FACE_JPEG";
    public static final String FACE_PNG = "FACE_PNG";
    public static final String FACE_QUALITY = "FACE_QUALITY";
    public static final String USE_FLASH = "USE_FLASH";

    // GRAB_FINGERPRINT Bundle keys
    public static final String NONE = "NONE";
    /**
     * The top-level NONE above is the String "NONE", while ICAO.NONE is the int -1. Inside the
     * ICAO class, a plain NONE refers to the int, because the nested field hides the outer one.
     */
    public static final String FAP10 = "FAP10";
    public static final String FAP20 = "FAP20";
    public static final String FAP30 = "FAP30";
    public static final String FAP45 = "FAP45";
    public static final String FAP50 = "FAP50";
    public static final String SINGLE_FINGER = "SINGLE_FINGER";
    public static final String TWO_FINGERS = "TWO_FINGERS";
    public static final String TWO_FINGERS_SPLIT = "TWO_FINGERS_SPLIT";
    public static final String ROLL_SINGLE_FINGER = "ROLL_SINGLE_FINGER";
    public static final String FOUR_FINGERS = "FOUR_FINGERS";

    public static final String FP_BITMAP = "FP_BITMAP";
    public static final String FP_BITMAP_ARRAY = "FP_BITMAP_ARRAY";
    /**
     * Per-finger slots exist only for finger 1 and finger 2, across bitmap, file path and ISO
     * data. No key here names a third finger.
     */
    public static final String FP_BITMAP_FINGER1 = "FP_BITMAP_FINGER1";
    public static final String FP_BITMAP_FINGER2 = "FP_BITMAP_FINGER2";
    public static final String FP_FILEPATH = "FP_FILEPATH";
    public static final String FP_FILEPATH_ARRAY = "FP_FILEPATH_ARRAY";
    public static final String FP_FINGER1_FILEPATH = "FP_FINGER1_FILEPATH";
    public static final String FP_FINGER2_FILEPATH = "FP_FINGER2_FILEPATH";
    public static final String FP_ISO = "FP_ISO";
    public static final String FP_ISO_FINGER1 = "FP_ISO_FINGER1";
    public static final String FP_ISO_FINGER2 = "FP_ISO_FINGER2";
    public static final String FP_HINT = "FP_HINT";

    // CONVERT_WSQ Bundle keys
    public static final String WSQ_FILEPATH = "WSQ_FILEPATH";
    public static final String WSQ_BITRATE = "WSQ_BITRATE";
    public static final String WSQ_ARRAY = "WSQ_ARRAY";
    /**
     * WSQ_ARRAY_1 and WSQ_ARRAY_2 follow the same two-slot pattern as the per-finger keys above.
     * WSQ_ARRAY is a separate key, not an alias of either slot.
     */
    public static final String WSQ_ARRAY_1 = "WSQ_ARRAY_1";
    public static final String WSQ_ARRAY_2 = "WSQ_ARRAY_2";

    // BC_CONVERT_FMD_TO_CCF Bundle keys
    public static final String BC_FMD_TO_CCF_INPUT = "BC_FMD_TO_CCF_INPUT";
    /**
     * The input and output texts differ only in their suffix, so a result read under the input key
     * finds the request data, not the converted result.
     */
    public static final String BC_FMD_TO_CCF_OUTPUT = "BC_FMD_TO_CCF_OUTPUT";

    // GET_NFIQ_SCORE Bundle keys
    public static final String FP_ARRAY = "FP_ARRAY";
    public static final String FINGER_QUALITY = "FINGER_QUALITY";
    public static final String NFIQ_SCORE_DATA = "NFIQ_SCORE_DATA";

    // FingerprintEngine keys
    public static final String FP_RAW_IMAGE = "FP_RAW_IMAGE";
    public static final String FP_RAW_IMAGE_HINT = "FP_RAW_IMAGE_HINT";
    public static final String FP_RAW_IMAGE_1 = "FP_RAW_IMAGE_1";
    public static final String FP_RAW_IMAGE_2 = "FP_RAW_IMAGE_2";
    public static final String FP_FMD = "FP_FMD";
    public static final String FP_FORMAT = "FP_FORMAT";
    /**
     * FMD_DATA_1 and FMD_DATA_2 are two distinct slots, while FP_FMD is a third, separate key. A
     * payload can carry all three without overwrite.
     */
    public static final String FMD_DATA_1 = "FMD_DATA_1";
    public static final String FMD_DATA_2 = "FMD_DATA_2";
    public static final String FP_SCORE = "FP_SCORE";
    /**
     * The texts of these two format names equal their field names, unlike several keys further
     * down whose texts differ from their fields.
     */
    public static final String ANSI_378_2004 = "ANSI_378_2004";
    public static final String ISO_19794_2_2005 = "ISO_19794_2_2005";

    // CCF to FMD conversion
    public static final String BC_CCF_TO_FMD_INPUT = "BC_CCF_TO_FMD_INPUT";
    /**
     * CCF input is described by four separate size and resolution keys for the X and Y axes,
     * besides the input and output data keys.
     */
    public static final String BC_CCF_TO_FMD_INPUT_SIZE_X = "BC_CCF_TO_FMD_INPUT_SIZE_X";
    public static final String BC_CCF_TO_FMD_INPUT_SIZE_Y = "BC_CCF_TO_FMD_INPUT_SIZE_Y";
    public static final String BC_CCF_TO_FMD_INPUT_RESOLUTION_X = "BC_CCF_TO_FMD_INPUT_RESOLUTION_X";
    public static final String BC_CCF_TO_FMD_INPUT_RESOLUTION_Y = "BC_CCF_TO_FMD_INPUT_RESOLUTION_Y";
    public static final String BC_CCF_TO_FMD_OUTPUT = "BC_CCF_TO_FMD_OUTPUT";

    // IRISES Bundles keys
    public static final String BOTH_EYES = "BOTH_EYES";
    public static final String LEFT_EYE = "LEFT_EYE";
    public static final String RIGHT_EYE = "RIGHT_EYE";
    public static final String IRIS_LEFT_BITMAP = "IRIS_LEFT_BITMAP";
    public static final String IRIS_RIGHT_BITMAP = "IRIS_RIGHT_BITMAP";
    public static final String IRIS_LEFT_FILEPATH = "IRIS_LEFT_FILEPATH";
    public static final String IRIS_RIGHT_FILEPATH = "IRIS_RIGHT_FILEPATH";
    public static final String IRIS_STATUS = "IRIS_STATUS";
    public static final String IRIS_QUALITY_LEFT = "IRIS_QUALITY_LEFT";
    public static final String IRIS_QUALITY_RIGHT = "IRIS_QUALITY_RIGHT";
    // CONVERT_KIND7 Bundles keys
    public static final String KIND7_LEFT_FILEPATH = "KIND7_LEFT_FILEPATH";
    public static final String KIND7_RIGHT_FILEPATH = "KIND7_RIGHT_FILEPATH";

    // CARD_COMMAND & CARD_SYNC_COMMAND Bundle keys
    public static final String APDU = "APDU";
    public static final String PROTOCOL_T0_T1 = "PROTOCOL_T0_T1";
    //NFC Bundles keys
    public static final String NFC_DATA = "NFC_DATA";
    public static final String NFC_STATUS_STRING = "NFC_STATUS_STRING";
    //Database Bundles keys
    public static final String SUBJECT_NAME = "SUBJECT NAME";
    /**
     * These key texts use spaces ("SUBJECT NAME", "SUBJECT ID", "STATUS STRING") or drop the
     * SUBJECT_ prefix ("GPS", "FPMATCH", "FACEIMAGE"), so none of them equals its field name.
     * Literal lookups must use these exact strings.
     */
    public static final String SUBJECT_ID = "SUBJECT ID";
    public static final String STATUS_STRING = "STATUS STRING";
    public static final String SUBJECT_GPS = "GPS";
    public static final String SUBJECT_FPMATCH = "FPMATCH";
    public static final String SUBJECT_IRISMATCH = "IRISMATCH";
    public static final String SUBJECT_FACEMATCH = "FACEMATCH";
    public static final String SUBJECT_FACEIMAGE = "FACEIMAGE";
    //SMART CARD BUNDLES KEYS
    public static final String CARD_PREVIOUS_STATUS = "CARD_PREVIOUS_STATUS";
    /**
     * Previous and current card status are separate keys, so one payload can report both sides of
     * a change.
     */
    public static final String CARD_CURRENT_STATUS = "CARD_CURRENT_STATUS";
    public static final String CARD_ATR = "CARD_ATR";
    //MRZ Reader
    public static final String FLASH_STATE = "FLASH_STATE";
    public static final String MRZ_STATUS_STRING = "MRZ_STATUS_STRING";
    public static final String MRZ_DATA_RAW_STRING = "MRZ_DATA_RAW_STRING";
    public static final String MRZ_DATA_RAW_BYTES = "MRZ_DATA_RAW_BYTES";
    public static final String MRZ_DATA_PARSED_STRING = "MRZ_DATA_PARSED_STRING";
    public static final String MRZ_PREVIOUS_STATUS = "MRZ_PREVIOUS_STATUS";
    /**
     * The field is named MR_CURRENT_STATUS, but its key text is "MRZ_CURRENT_STATUS", which
     * matches the naming of MRZ_PREVIOUS_STATUS.
     */
    public static final String MR_CURRENT_STATUS = "MRZ_CURRENT_STATUS";
    //Preferences
    public static final String PREFERENCES_KEY = "PREFERENCES_KEY";
    public static final String PREFERENCES_VALUE = "PREFERENCES_VALUE";
    public static final String INNOVATRICS_LICENSE_KEY = "INNOVATRICS_LICENSE_KEY";
    /* Key for the version value of the CredenceSDK jar */
    public static final String CREDENCE_SDK_JAR_VERSION = "CREDENCE_SDK_JAR_VERSION";
    /**
     * This key's text differs from SWITCH_DATA_STATUS_MESSAGE above, so a flag and a status
     * message do not overwrite each other in one payload.
     */
    public static final String SWITCH_MOBILE_DATA_FLAG = "SWITCH_MOBILE_DATA_FLAG";


    /** Database related constants. */
    public static class Database {

        // Methods
        public static final int ENROLL = ServiceConstants.ENROLL;
        /**
         * Each alias copies the top-level value, so Database.ENROLL, ENROLL and 400 are all the
         * same int. Changing the top-level value changes the alias with it.
         */
        public static final int UPDATE = ServiceConstants.UPDATE;
        public static final int READ = ServiceConstants.READ;
        public static final int VERIFY = ServiceConstants.VERIFY;
        public static final int MATCH = ServiceConstants.MATCH;
        public static final int DELETE = ServiceConstants.DELETE;

        /** Message flag key. */
        public static final String FLAG = "FLAG";
        /** Messaging flag values. */
        public static final int MSG_START = 0;
        /**
         * The flag values are not in sequence order: MSG_MIDDLE is 3, above MSG_END (1) and
         * MSG_START_END (2). Numeric comparisons such as "less than MSG_END" do not mean "before
         * the end", so compare with equality.
         */
        public static final int MSG_END = 1;
        public static final int MSG_START_END = 2;
        public static final int MSG_MIDDLE = 3;

        /** Subject's ID key. */
        public static final String ID = "ID";
        /** 0 = fingerprint */
        /** 1 = face */
        /** 2 = iris */
        public static final String BIOMETRIC_TYPE = "BIOMETRIC_TYPE";
        /** Values (used as payload for BIOMETRIC_TYPE key). */
        public static final int FINGERPRINT = 0;
        /**
         * These BIOMETRIC_TYPE values 0 to 2 are unrelated to the engine provider IDs 1100 and
         * 1200. A FINGERPRINT value of 0 is not a provider ID.
         */
        public static final int FACE = 1;
        public static final int IRIS = 2;
        public static final String BIO_INDEX = "BIO_INDEX";
        public static final String IMAGE_INDEX = "IMAGE_INDEX";
        public static final String IMAGE_DATA = "IMAGE_DATA";
        public static final String TEMPLATE_DATA = "TEMPLATE_DATA";
        /**
         * Meta data about the biometric.
         */
        public static final String DPI = "DPI";

        /**
         * Status key.
         */
        public static final String STATUS = "STATUS";
        /** Match score key. */
        public static final String MATCH_SCORE = "MATCH_SCORE";
    }


    /** ICAO constants which can be sent to the ICAO reader API. */
    public static class ICAO {

        // Methods
        public static final int READ_DOCUMENT = ServiceConstants.READ_DOCUMENT;
        /**
         * -1 is outside every other int defined in ICAO, so it cannot be confused with an
         * authentication type, data group or card profile.
         */
        public static final int NONE = -1;
        /* Auth types */
        public static final int BAC = 0;
        /**
         * BAC shares the value 0 with STANDARD_ICAO_CARD. The number alone is ambiguous, and the
         * key it was stored under (AUTHENTICATION_TYPE or CARD_PROFILE) decides which one it
         * means.
         */
        public static final int PACE = 101;
        public static final int EAC = 102;
        /* File IDs for data groups */
        public static final int DG1 = 1;
        /**
         * Each DG constant equals its own number, so DG2 is 2 and DG12 is 12. No data group above
         * 12 has a constant here.
         */
        public static final int DG2 = 2;
        public static final int DG3 = 3;
        public static final int DG4 = 4;
        public static final int DG5 = 5;
        public static final int DG6 = 6;
        public static final int DG7 = 7;
        public static final int DG8 = 8;
        public static final int DG9 = 9;
        public static final int DG10 = 10;
        public static final int DG11 = 11;
        public static final int DG12 = 12;

        /* KEYS */
        /** Key for intermediate message result code. */
        public static final String INTERMEDIATE_CODE = "INTERMEDIATE_CODE";
        /** Key for ICAO hint message. */
        public static final String HINT = "ICAO_HINT";

        /** Key for Card Access Number. */
        public static final String CAN = "CAN";
        /** Key for shared BAC key. */
        public static final String SHARED_KEY = "SHARED_KEY";

        /** Key for root certificates path in case of EAC. */
        public static final String CERTIFICATES_PATH = "CERTIFICATES_PATH";

        /** Key for card's authentication protocol type (BAC, PACE, EAC). */
        public static final String AUTHENTICATION_TYPE = "AUTHENTICATION_TYPE";
        /** Key for boolean signal if EAC authentication was successfully performed. */
        public static final String IS_EAC_PERFORMED = "IS_EAC_PERFORMED";
        /**
         * CARD_PROFILE is a key whose int value is one of the three profile constants that follow,
         * 0 to 2.
         */
        public static final String CARD_PROFILE = "CARD_PROFILE";
        public static final int STANDARD_ICAO_CARD = 0;
        public static final int GHANA_NID_CARD = 1;
        public static final int GHANA_ICAO_CARD = 2;

        /** Key for card holder's name. */
        public static final String NAME = "NAME";
        /** Key for card holder's middle name. */
        public static final String MIDDLE_NAME = "MIDDLE_NAME";
        /** Key for card holder's surname. */
        public static final String SURNAME = "SURNAME";
        /** Key for Date of birth of card holder. */
        public static final String DATE_OF_BIRTH = "DATE_OF_BIRTH";
        /** Key for Date of expiry of ID document. */
        public static final String DATE_OF_EXPIRY = "EXPIRATION";
        /** Key for Document Number. */
        public static final String DOCUMENT_NUMBER = "DOCUMENT_NUMBER";
        public static final String PRIMARY_ID = "PRIMARY_ID";
        public static final String SECONDARY_ID = "SECONDARY_ID";
        public static final String DOCUMENT_CODE = "DOCUMENT_CODE";
        public static final String ISSUING_STATE = "ISSUING_STATE";
        public static final String NATIONALITY = "NATIONALITY";
        /** Key for Gender of card holder. */
        public static final String GENDER = "GENDER";
        /**
         * OP_DATA_ONE and OP_DATA_TWO are two distinct slots whose texts match their field names.
         */
        public static final String OP_DATA_ONE = "OP_DATA_ONE";
        public static final String OP_DATA_TWO = "OP_DATA_TWO";

        /** Key for card holder's facial photo. */
        public static final String FACE_IMAGE = "FACE_IMAGE";

        /**
         * The raw fingerprint bytes come with separate width and height keys, so a reader of
         * FP_IMAGE_BYTES also needs those two to interpret the bytes.
         */
        public static final String FP_IMAGE_BYTES = "FP_IMAGE_BYTES";
        public static final String FP_IMAGE_PATH = "FP_IMAGE_PATH";
        public static final String FP_IMAGE_WIDTH = "FP_IMAGE_WIDTH";
        public static final String FP_IMAGE_HEIGHT = "FP_IMAGE_HEIGHT";
        public static final String FP_POSITIONS = "FP_POSITIONS";
        public static final String FP_IMAGE = "FP_IMAGE";
        /** Additional DG3 data. */
        public static final String DG3_FP_DONE = "DG3_FP_DONE";
        /**
         * The DG3 and DG4 keys carry their data-group prefix in the key text, so they cannot
         * collide with the plain holder keys above.
         */
        public static final String DG3_STREET_ADDRESS = "DG3_STREET_ADDRESS";
        public static final String DG3_STREET_NUMBER = "DG3_STREET_NUMBER";
        public static final String DG3_ADDRESS_DESCRIPTION = "DG3_ADDRESS_DESCRIPTION";

        /** Additional DG4 data. */
        public static final String DG4_CITY = "DG4_CITY";
        public static final String DG4_ZIP = "DG4_ZIP";
        public static final String DG4_COUNTRY_OF_RESIDENCE = "DG4_COUNTRY_OF_RESIDENCE";

        /** Fingerprint template data. */
        public static final String FP_TEMPLATE_MINUTIAE = "FP_TEMPLATE_MINUTIAE";
        /**
         * Minutiae and position are stored under separate keys and must be read together to match
         * a template to its finger.
         */
        public static final String FP_TEMPLATE_POSITION = "FP_TEMPLATE_POSITION";

        /** Additional DG10 data. */
        public static final String DG10_FP_DONE = "DG10_FP_DONE";
        public static final String SIGNATURE_IMAGE = "SIGNATURE_IMAGE";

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


    /** FaceEngine API constants and bundle keys. */
    public static class FaceEngine {

        // Methods
        public static final int DETECT = ServiceConstants.DETECT;
        /**
         * As in the top-level block, each *_SYNC alias here is its base ID plus 4. For example,
         * ANALYZE 202 pairs with ANALYZE_SYNC 206.
         */
        public static final int ANALYZE = ServiceConstants.ANALYZE;
        public static final int CREATE_TEMPLATE = ServiceConstants.CREATE_TEMPLATE;
        public static final int COMPARE = ServiceConstants.COMPARE;
        public static final int DETECT_SYNC = ServiceConstants.DETECT_SYNC;
        public static final int ANALYZE_SYNC = ServiceConstants.ANALYZE_SYNC;
        public static final int CREATE_TEMPLATE_SYNC = ServiceConstants.CREATE_TEMPLATE_SYNC;
        public static final int COMPARE_SYNC = ServiceConstants.COMPARE_SYNC;

        /** Provider id used for FaceEngine messages. */
        public static final int FACE_ENGINE_PROVIDER = 1200;

        /** Face bitmap. */
        public static final String FACE_BITMAP_BYTES = "FACE_BITMAP_BYTES";
        /** Face bitmap width. */
        public static final String FACE_IMAGE_WIDTH = "FACE_IMAGE_WIDTH";
        /** Face bitmap height. */
        public static final String FACE_IMAGE_HEIGHT = "FACE_IMAGE_HEIGHT";
        /**
         * FACE_BITMAP is a key separate from FACE_BITMAP_BYTES. Only the bytes key has the width
         * and height keys above to go with it.
         */
        public static final String FACE_BITMAP = "FACE_BITMAP";
        /** Face indication coordinates. */
        public static final String FACE_RECT = "FACE_RECT";
        /** Face view. */
        public static final String FACE_VIEW = "FACE_VIEW";
        /** Face landmark (5 points). */
        public static final String FACE_LANDMARK5 = "FACE_LANDMARK5";
        /** Face landmark (68 points). */
        public static final String FACE_LANDMARK68 = "FACE_LANDMARK68";
        public static final String HEAD_POSE_ESTIMATION = "HEAD_POSE_ESTIMATION";

        /**
         * HEAD_POSE_DIRECTION and HEAD_POSE_ESTIMATION are separate keys, so both can be present
         * in one result.
         */
        public static final String HEAD_POSE_DIRECTION = "HEAD_POSE_DIRECTION";
        /** Detected presence and type of glasses. */
        public static final String HAS_GLASSES = "HAS_GLASSES";
        /** Detected dominant emotion on captured face. */
        public static final String DOMINANT_EMOTION = "DOMINANT_EMOTION";
        /** Detected gender on captured face. */
        public static final String GENDER = "GENDER";
        /** Detected age on captured face. */
        public static final String AGE = "AGE";
        /** Detected image quality. */
        public static final String IMAGE_QUALITY = "IMAGE_QUALITY";
        /** Face template. */
        public static final String TEMPLATE = "TEMPLATE";
        /**
         * TEMPLATE_ONE and TEMPLATE_TWO are distinct from the single TEMPLATE key. MATCH_SCORE
         * below has the same text as Database.MATCH_SCORE, and GENDER above has the same text as
         * ICAO.GENDER. In one payload, each pair would share a single entry.
         */
        public static final String TEMPLATE_ONE = "TEMPLATE_ONE";
        public static final String TEMPLATE_TWO = "TEMPLATE_TWO";
        /** Face match score. */
        public static final String MATCH_SCORE = "MATCH_SCORE";
    }

    /** FingerprintEngine API constants. */
    public static class FingerprintEngine {
        /**
         * Provider id used for FingerprintEngine messages.
         */
        public static final int FP_ENGINE_PROVIDER = 1100;

    }

}
