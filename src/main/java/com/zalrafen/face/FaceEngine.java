/*
 * Declares the contract of a face engine: detecting a face, analysing it, creating a template from
 * an image and comparing two templates. Each operation has a form that reports through a listener
 * with a Biometrics.ResultCode and a Sync form that takes a timeout and returns a response object.
 * Image inputs are accepted either as a Bitmap or as a byte array with explicit width and height.
 * The nested enums map the integer codes used in analysis results to constants.
 */
package com.zalrafen.face;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import com.zalrafen.biometrics.Biometrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unused", "WeakerAccess"})
public interface FaceEngine {

    // Because they are nested in an interface, these enums and listener interfaces are implicitly
    // public and static.
    enum Emotion {
        ANGER(0),
        DISGUST(1),
        FEAR(2),
        HAPPY(3),
        NEUTRAL(4),
        SAD(5),
        SURPRISED(6),
        UNKNOWN(7);

        private static Map<Integer, Emotion> valueMap = new HashMap<>();
        static {
            for (Emotion emotion: Emotion.values()) {
                valueMap.put(emotion.value, emotion);
            }
        }

        /**
         * Unlike IrisRecord.Position, a code outside 0..7 gives null rather than UNKNOWN, so
         * callers need a null check.
         */
        public static Emotion valueOf(int value) {
            return valueMap.get(value);
        }

        private int value;
        Emotion(int value) {
            this.value = value;
        }

        public int getValue() { return value; }
    }

    enum Gender {
        UNKNOWN(-1),
        FEMALE(1),
        MALE(2);

        private static Map<Integer, Gender> valueMap = new HashMap<>();
        static {
            for (Gender gender: Gender.values()) {
                valueMap.put(gender.value, gender);
            }
        }

        /**
         * Only -1, 1 and 2 are mapped; any other code, including 0, returns null.
         */
        public static Gender valueOf(int value) {
            return valueMap.get(value);
        }

        private int value;
        Gender(int value) {
            this.value = value;
        }

        public int getValue() { return value; }
    }

    enum HeadPoseDirection {
        UNKNOWN(-1),
        STRAIGHT(0),
        TILT_LEFT(1),
        TILT_RIGHT(2),
        UP(3),
        DOWN(4),
        LEFT(5),
        RIGHT(6);

        private static Map<Integer, HeadPoseDirection> valueMap = new HashMap<>();
        static {
            for (HeadPoseDirection direction: HeadPoseDirection.values()) {
                valueMap.put(direction.value, direction);
            }
        }

        /**
         * Codes -1 through 6 map to constants, and any other code returns null.
         */
        public static HeadPoseDirection valueOf(int value) {
            return valueMap.get(value);
        }

        private int value;
        HeadPoseDirection(int value) {
            this.value = value;
        }

        public int getValue() { return value; }
    }

    interface OnDetectFaceListener {
        void onDetectFace(Biometrics.ResultCode result, RectF rect);
    }
    interface OnAnalyzeFaceImageListener{
        /**
         * Delivers the whole analysis in one call: the face rectangle, two landmark lists, a score
         * array, an array of head pose directions, gender, age, emotion, a sunglasses flag and a
         * quality value.
         */
        void onFaceAnalyzed(Biometrics.ResultCode result, RectF rect, ArrayList<PointF> landmark5, ArrayList<PointF> landmark68, float[] scores, HeadPoseDirection[] headPoses, Gender gender, int age, Emotion emotion, boolean sunglass, int quality);
    }
    interface OnCreateFaceTemplateListener{
        void onCreateFaceTemplate(Biometrics.ResultCode result, byte[] faceTemplate);
    }
    interface OnMatchFaceTemplatesListener{
        void onMatchFaceTemplates(Biometrics.ResultCode result, int score);
    }

    void detectFace(Bitmap bitmap, OnDetectFaceListener detectFaceListener);
    void detectFace(byte[] data, int width, int height, OnDetectFaceListener detectFaceListener);
    void analyzeFace(Bitmap bitmap, OnAnalyzeFaceImageListener analyzeFaceImageListener);
    void analyzeFace(byte[] data, int width, int height, OnAnalyzeFaceImageListener analyzeFaceImageListener);
    void createFaceTemplate(Bitmap bitmap, OnCreateFaceTemplateListener createFaceTemplateListener);
    void createFaceTemplate(byte[] data, int width, int height, OnCreateFaceTemplateListener createFaceTemplateListener);
    void compareFace(byte[] sourceFaceTemplate, byte[] targetFaceTemplate, OnMatchFaceTemplatesListener matchFaceTemplatesListener);

    // Each Sync method matches the listener method of the same name but takes a timeout and
    // returns its result as a response object instead of calling a listener.
    DetectFaceSyncResponse detectFaceSync(Bitmap bitmap, int timeout);
    DetectFaceSyncResponse detectFaceSync(byte[] data, int width, int height, int timeout);
    AnalyzeFaceSyncResponse analyzeFaceSync(Bitmap bitmap, int timeout);
    AnalyzeFaceSyncResponse analyzeFaceSync(byte[] data, int width, int height, int timeout);
    CreateFaceTemplateSyncResponse createFaceTemplateSync(Bitmap bitmap, int timeout);
    CreateFaceTemplateSyncResponse createFaceTemplateSync(byte[] data, int width, int height, int timeout);
    CompareFaceSyncResponse compareFaceSync(byte[] sourceFaceTemplate, byte[] targetFaceTemplate, int timeout);

}
