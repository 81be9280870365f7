/*
 * Plain holder for everything a blocking face analysis yields: the face rectangle, two landmark
 * lists, head pose values and directions, and estimated attributes. All fields are public and
 * mutable, and nothing ties them to one another.
 */
package com.zalrafen.face;

import android.graphics.PointF;
import android.graphics.RectF;

import com.zalrafen.biometrics.Biometrics.ResultCode;
import com.zalrafen.face.FaceEngine.Emotion;
import com.zalrafen.face.FaceEngine.Gender;
import com.zalrafen.face.FaceEngine.HeadPoseDirection;

import java.util.ArrayList;

/**
 * Result of FaceEngine.analyzeFaceSync.
 */
public class AnalyzeFaceSyncResponse {

    public ResultCode resultCode;

    public RectF faceRect;

    public ArrayList<PointF> landmark5;

    public ArrayList<PointF> landmark68;

    public float[] headPoseEstimations;

    public HeadPoseDirection[] headPoseDirections;

    public Gender gender;

    public int age;

    public Emotion dominantEmotion;

    public boolean hasGlasses;

    public int imageQuality;

    /**
     * The short form for results without analysis: every object field is null, gender and
     * dominantEmotion are UNKNOWN, age and imageQuality are 0, and hasGlasses is false. Because 0
     * is also a real-looking age, check resultCode before reading any attribute.
     */
    public AnalyzeFaceSyncResponse(ResultCode resultCode) {
        this(resultCode, null, null, null, null, null, Gender.UNKNOWN, 0, Emotion.UNKNOWN, false, 0);
    }

    public AnalyzeFaceSyncResponse(ResultCode resultCode,
                                   RectF faceRect,
                                   ArrayList<PointF> landmark5,
                                   ArrayList<PointF> landmark68,
                                   float[] headPoseEstimations,
                                   HeadPoseDirection[] headPoseDirections,
                                   Gender gender,
                                   int age,
                                   Emotion dominantEmotion,
                                   boolean hasGlasses,
                                   int imageQuality) {
        this.resultCode = resultCode;
        this.faceRect = faceRect;
        this.landmark5 = landmark5;
        this.landmark68 = landmark68;
        this.headPoseEstimations = headPoseEstimations;
        this.headPoseDirections = headPoseDirections;
        this.gender = gender;
        this.age = age;
        this.dominantEmotion = dominantEmotion;
        this.hasGlasses = hasGlasses;
        this.imageQuality = imageQuality;
    }
}
