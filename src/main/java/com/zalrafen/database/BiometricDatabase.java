/*
 * Declares an asynchronous biometric store: every operation returns void and reports its outcome
 * through a callback interface carrying a Status. Enroll, read, verify and delete are keyed by an
 * int guid, while match takes no guid and reports a nullable list of MatchItem entries. Enroll,
 * verify and match each come in a single-record form and an array form for fingerprint and iris,
 * with one face record in both.
 */
package com.zalrafen.database;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public interface BiometricDatabase {


    void enroll(int guid, final FingerprintRecord fingerprint, final FaceRecord face,
                final IrisRecord iris, final OnEnrollCallback callback);
    void enroll(int guid, final FingerprintRecord[] fingerprint, final FaceRecord face,
                final IrisRecord[] iris, final OnEnrollCallback callback);

    void read(int guid, final OnReadCallback callback);

    void verify(int guid, final FingerprintRecord fingerprint, final FaceRecord face,
                final IrisRecord iris, final OnVerifyCallback callback);
    void verify(int guid, final FingerprintRecord[] fingerprint, final FaceRecord face,
                final IrisRecord[] iris, final OnVerifyCallback callback);

    void match(final FingerprintRecord fingerprint, final FaceRecord face,
               final IrisRecord iris, final OnMatchCallback callback);
    void match(final FingerprintRecord[] fingerprint, final FaceRecord face,
               final IrisRecord[] iris, final OnMatchCallback callback);

    void delete(int guid, final OnDeleteCallback callback);

    interface OnEnrollCallback {
        void onEnroll(Status status, int guid);
    }
    interface OnReadCallback {
        void onRead(Status status, @NonNull FingerprintRecord[] fingerprint, @Nullable FaceRecord face,
                    @NonNull IrisRecord[] iris);
    }
    interface OnUpdateCallback {
        void onUpdate(Status status);
    }
    interface OnVerifyCallback {
        void onVerify(Status status, @NonNull MatchItem item);
    }
    interface OnMatchCallback {
        void onMatch(Status status, @Nullable ArrayList<MatchItem> items);
    }
    interface OnDeleteCallback {
        void onDelete(Status status);
    }

    /**
     * Each constant carries an integer code from -2 to 8: SUCCESS is 0, the negative codes are
     * UNKNOWN and the license error, and the positive ones are specific failures.
     */
    enum Status {
        LICENSE_ERROR(-2),
        UNKNOWN(-1),
        SUCCESS(0),
        ERR_DB_READ_WRITE(1),
        ERR_BAD_FINGERPRINT_DATA(2),
        ERR_BAD_FACE_DATA(3),
        ERR_BAD_IRIS_DATA(4),
        ERR_RECORD_NOT_FOUND(5),
        ERR_RECORD_ALREADY_EXISTS(6),
        ERR_NO_DATA(7),
        NO_MATCH(8);

        /**
         * Filled by the static block rather than the constructor, because enum constants are built
         * before this static field is initialized.
         */
        private static Map<Integer, Status> codeMap = new HashMap<>();

        private int code;

        Status(int code) {
            this.code = code;
        }

        static {
            for (Status status : Status.values()) {
                codeMap.put(status.code, status);
            }
        }

        /**
         * Overloads the built-in valueOf(String); a code with no matching constant, such as 9,
         * gives UNKNOWN instead of null.
         */
        public static Status valueOf(int val) {
            try {
                Status status = codeMap.get(val);
                return status != null ? status : UNKNOWN;
            } catch (Exception e){
                return UNKNOWN;
            }

        }

        public int getValue() {
            return code;
        }
    }
}
