/*
 * Adds Android Parcel support to a face's image and template slots, while its other constructors
 * just forward to the BiometricData ones. writeToParcel emits the three images and then the three
 * templates, and the Parcel constructor reads them back in that same order, so the two must change
 * together.
 */
package com.zalrafen.database;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.util.List;

public class FaceRecord extends BiometricData implements Parcelable {

    public FaceRecord() {
        super();
    }

    public FaceRecord(@Nullable byte[] image1) {
        super(image1);
    }

    public FaceRecord(@Nullable byte[] image1, @Nullable byte[] image2) {
        super(image1, image2);
    }

    public FaceRecord(@Nullable byte[] image1, @Nullable byte[] image2, @Nullable byte[] image3) {
        super(image1, image2, image3);
    }

    public FaceRecord(@Nullable Bitmap image1) {
        super(image1);
    }

    public FaceRecord(@Nullable Bitmap image1, @Nullable Bitmap image2) {
        super(image1, image2);
    }

    public FaceRecord(@Nullable Bitmap image1, @Nullable Bitmap image2, @Nullable Bitmap image3) {
        super(image1, image2, image3);
    }

    public FaceRecord(@Nullable String image1) {
        super(image1);
    }

    public FaceRecord(@Nullable String image1, @Nullable String image2) {
        super(image1, image2);
    }

    public FaceRecord(@Nullable String image1, @Nullable String image2, @Nullable String image3) {
        super(image1, image2, image3);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        List<byte[]> images = super.getImages();

        // Writes one array per slot, empty ones included, so the reader always finds six arrays.
        for (byte[] image : images)
            dest.writeByteArray(image);

        List<byte[]> templates = super.getTemplates();

        for (byte[] template : templates)
            dest.writeByteArray(template);
    }

    public static final Creator<FaceRecord> CREATOR = new Creator<FaceRecord>() {
        @Override
        public FaceRecord createFromParcel(Parcel in) {
            return new FaceRecord(in);
        }

        @Override
        public FaceRecord[] newArray(int size) {
            return new FaceRecord[size];
        }
    };

    /**
     * Implicitly runs the no-argument BiometricData constructor, so every slot starts empty and
     * the GUID, which is never written, stays empty. An empty array read back is rejected by
     * setImage or setTemplate, which leaves the default empty array in place, so empty slots
     * survive a round trip.
     */
    public FaceRecord(Parcel in) {
        for (int i = 0; i < ImageIndex.TOTAL.getValue(); i++) {
            super.setImage(ImageIndex.valueOf(i), in.createByteArray());
        }

        for (int i = 0; i < ImageIndex.TOTAL.getValue(); i++) {
            super.setTemplate(ImageIndex.valueOf(i), in.createByteArray());
        }
    }
}
