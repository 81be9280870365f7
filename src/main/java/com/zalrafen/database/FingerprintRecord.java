/*
 * Extends BiometricData with a finger position and a three-entry DPI list that runs in step with
 * the base class's three image slots. Bitmap and String inputs are turned into other values by
 * BitmapUtils.toBytes or FileUtils.readBitmap and passed on to other constructors, ending at the
 * byte[] constructors. Those constructors call the base constructor first and then write the DPIs.
 * Every setImage path ends in the byte[] variant with a DPI, which asks the base class to accept
 * the image before it touches the DPI list, so the two lists stay aligned.
 */
package com.zalrafen.database;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.util.BitmapUtils;
import com.util.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FingerprintRecord extends BiometricData {

    /**
     * Codes 0 to 4 are right-hand fingers and 5 to 9 are left-hand fingers.
     */
    public enum Position {
        RIGHT_THUMB(0),
        RIGHT_INDEX(1),
        RIGHT_MIDDLE(2),
        RIGHT_RING(3),
        RIGHT_LITTLE(4),

        LEFT_THUMB(5),
        LEFT_INDEX(6),
        LEFT_MIDDLE(7),
        LEFT_RING(8),
        LEFT_LITTLE(9);
        /**
         * Filled once by the static block below; each code is distinct, so no entry overwrites
         * another.
         */
        private static Map<Integer, Position> codeMap = new HashMap<>();
        private int code;
        Position(int code) {
            this.code = code;
        }
        static {
            // Static initialisers run after the enum constants are built, so values() already
            // holds all ten positions.
            for (Position position : Position.values()) {
                codeMap.put(position.code, position);
            }
        }
        /**
         * An unmapped code returns LEFT_THUMB rather than null; for example, valueOf(10) gives
         * LEFT_THUMB.
         */
        public static Position valueOf(int val) {
            // HashMap.get returns null for any code outside 0 to 9, including negative ones, which
            // the check below catches.
            Position code = codeMap.get(val);
            if (code == null)
                return LEFT_THUMB;

            return code;
        }
        public int getValue() { return this.code; }
    }

    /**
     * The position is not checked against null by any constructor or setter.
     */
    private Position position;
    /**
     * Holds one DPI per image slot, at the same indices as the images; -1 means no DPI was given.
     */
    private List<Integer> imageDpis = new ArrayList<>(Arrays.asList(-1, -1, -1));

    /**
     * The implicit call to the base no-arg constructor runs first, and all three DPIs keep the
     * initial -1.
     */
    public FingerprintRecord(Position position) {
        this.position = position;
    }

    /**
     * The DPI is stored even when the base constructor dropped the image as null or oversized.
     */
    public FingerprintRecord(Position position, @Nullable byte[] image1, int image1Dpi) {
        // Field initialisers run after super returns, so imageDpis already holds [-1, -1, -1] on
        // the next lines.
        super(image1);
        this.position = position;
        // ImageIndex.ONE maps to list index 0, so a call with DPI 500 leaves the list as [500, -1,
        // -1].
        imageDpis.set(ImageIndex.ONE.getValue(), image1Dpi);
    }

    public FingerprintRecord(Position position, @Nullable byte[] image1, int image1Dpi, @Nullable byte[] image2, int image2Dpi) {
        super(image1, image2);
        this.position = position;
        imageDpis.set(ImageIndex.ONE.getValue(), image1Dpi);
        imageDpis.set(ImageIndex.TWO.getValue(), image2Dpi);
    }

    public FingerprintRecord(Position position, @Nullable byte[] image1, int image1Dpi, @Nullable byte[] image2, int image2Dpi, @Nullable byte[] image3, int image3Dpi) {
        super(image1, image2, image3);
        this.position = position;
        imageDpis.set(ImageIndex.ONE.getValue(), image1Dpi);
        imageDpis.set(ImageIndex.TWO.getValue(), image2Dpi);
        imageDpis.set(ImageIndex.THREE.getValue(), image3Dpi);
    }

    /**
     * Overloads without a DPI pass -1.
     */
    public FingerprintRecord(Position position, @Nullable byte[] image1) {
        // Chains to the DPI constructor with -1, so the DPI list stays at its initial values.
        this(position, image1, -1);
    }

    public FingerprintRecord(Position position, @Nullable byte[] image1, @Nullable byte[] image2) {
        this(position, image1, -1, image2, -1);
    }

    public FingerprintRecord(Position position, @Nullable byte[] image1, @Nullable byte[] image2, @Nullable byte[] image3) {
        this(position, image1, -1, image2, -1, image3, -1);
    }

    public FingerprintRecord(Position position, @Nullable Bitmap image1, int image1Dpi) {
        // The Bitmap is converted to bytes first, and the byte[] constructor then stores the image
        // and the given DPI.
        this(position, BitmapUtils.toBytes(image1), image1Dpi);
    }

    public FingerprintRecord(Position position, @Nullable Bitmap image1, int image1Dpi, @Nullable Bitmap image2, int image2Dpi) {
        this(position, BitmapUtils.toBytes(image1), image1Dpi, BitmapUtils.toBytes(image2), image2Dpi);
    }

    public FingerprintRecord(Position position, @Nullable Bitmap image1, int image1Dpi, @Nullable Bitmap image2, int image2Dpi, @Nullable Bitmap image3, int image3Dpi) {
        this(position, BitmapUtils.toBytes(image1), image1Dpi, BitmapUtils.toBytes(image2), image2Dpi, BitmapUtils.toBytes(image3), image3Dpi);
    }

    public FingerprintRecord(Position position, @Nullable Bitmap image1) {
        this(position, BitmapUtils.toBytes(image1), -1);
    }

    public FingerprintRecord(Position position, @Nullable Bitmap image1, @Nullable Bitmap image2) {
        this(position, BitmapUtils.toBytes(image1), -1, BitmapUtils.toBytes(image2), -1);
    }

    public FingerprintRecord(Position position, @Nullable Bitmap image1, @Nullable Bitmap image2, @Nullable Bitmap image3) {
        this(position, BitmapUtils.toBytes(image1), -1, BitmapUtils.toBytes(image2), -1, BitmapUtils.toBytes(image3), -1);
    }

    public FingerprintRecord(Position position, @Nullable String image1, int image1Dpi) {
        // Java picks the overload from the static type that FileUtils.readBitmap returns, and the
        // given DPI is carried through unchanged.
        this(position, FileUtils.readBitmap(image1), image1Dpi);
    }

    public FingerprintRecord(Position position, @Nullable String image1, int image1Dpi, @Nullable String image2, int image2Dpi) {
        this(position, FileUtils.readBitmap(image1), image1Dpi, FileUtils.readBitmap(image2), image2Dpi);
    }

    public FingerprintRecord(Position position, @Nullable String image1, int image1Dpi, @Nullable String image2, int image2Dpi, @Nullable String image3, int image3Dpi) {
        this(position, FileUtils.readBitmap(image1), image1Dpi, FileUtils.readBitmap(image2), image2Dpi, FileUtils.readBitmap(image3), image3Dpi);
    }

    public FingerprintRecord(Position position, @Nullable String image1) {
        this(position, image1, -1);
    }

    public FingerprintRecord(Position position, @Nullable String image1, @Nullable String image2) {
        this(position, image1, -1, image2, -1);
    }

    public FingerprintRecord(Position position, @Nullable String image1, @Nullable String image2, @Nullable String image3) {
        this(position, image1, -1, image2, -1, image3, -1);
    }

    @NonNull
    public List<Integer> getImageDPIs() {
        // Returns the field itself, so a caller that changes this list changes the record's DPIs.
        return imageDpis;
    }

    public int getImageDPI(ImageIndex imageIndex) {
        // Gives -1 for a slot that was never given a DPI.
        return imageDpis.get(imageIndex.getValue());
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    /**
     * The DPI changes only if the image was accepted; on false, both image and DPI
     * keep their old values.
     */
    public boolean setImage(ImageIndex imageIndex, @Nullable byte[] image, int DPI) {
        // Calls super.setImage explicitly; calling the overridden two-argument setImage here would
        // reach the override below, which calls back into this method and recurses without end.
        if (super.setImage(imageIndex, image)) {
            this.imageDpis.set(imageIndex.getValue(), DPI);
            return true;
        }
        return false;
    }

    public boolean setImage(ImageIndex imageIndex, @Nullable String image, int DPI) {
        // The path is read by FileUtils.readBitmap and passed on to another setImage overload with
        // the same DPI.
        return setImage(imageIndex, FileUtils.readBitmap(image), DPI);
    }

    public boolean setImage(ImageIndex imageIndex, @Nullable Bitmap image, int DPI) {
        // Converts the Bitmap to bytes, then takes the byte[] path so acceptance and the DPI
        // update go through the same check.
        return setImage(imageIndex, BitmapUtils.toBytes(image), DPI);
    }

    /**
     * The inherited setImage overloads route through the DPI variants with -1, so setting an image
     * without a DPI resets that slot's DPI to -1.
     */
    @Override
    public boolean setImage(ImageIndex imageIndex, @Nullable byte[] image) {
            // Any base-class code that calls setImage(imageIndex, image) on a fingerprint record
            // reaches this override as well.
            return setImage(imageIndex, image, -1);
    }

    @Override
    public boolean setImage(ImageIndex imageIndex, @Nullable Bitmap image ) {
        return setImage(imageIndex, image, -1);
    }

    @Override
    public boolean setImage(ImageIndex imageIndex, @Nullable String image) {
        return setImage(imageIndex, image, -1);
    }

    /**
     * Sets the DPI whether or not the slot holds an image.
     */
    public void setDPI(ImageIndex imageIndex, int DPI) {
        // Takes any int without a range check; TOTAL as the index is past the end of the
        // three-entry list.
        this.imageDpis.set(imageIndex.getValue(), DPI);
    }

    @NonNull
    @Override
    public String toString() {
        // Reports only lengths and DPIs, never image or template bytes. Fields are tab-separated
        // and the text ends with a newline.
        String toString = "{\t";
        // GUID and position are taken as they stand; nothing here substitutes a value when either
        // is unset.
        toString += "\tID: " + super.getGUID();
        toString += "\tPosition: " + position.name();

        List<byte[]> images = super.getImages();

        // The DPI follows each image length; a slot with 500 DPI yields text such as
        // "\tImg[1].Length: 1024, DPI: 500".
        toString += "\tImg[1].Length: " + images.get(ImageIndex.ONE.getValue()).length;
        toString += ", DPI: " + imageDpis.get(ImageIndex.ONE.getValue());
        toString += "\tImg[2].Length: " + images.get(ImageIndex.TWO.getValue()).length;
        toString += ", DPI: " + imageDpis.get(ImageIndex.TWO.getValue());
        toString += "\tImg[3].Length: " + images.get(ImageIndex.THREE.getValue()).length;
        toString += ", DPI: " + imageDpis.get(ImageIndex.THREE.getValue());

        // Templates carry no DPI, so only their lengths are reported below.
        List<byte[]> templates = super.getTemplates();

        toString += "\tTmp[1].Length: " + templates.get(ImageIndex.ONE.getValue()).length;
        toString += "\tTmp[2].Length: " + templates.get(ImageIndex.TWO.getValue()).length;
        // A trailing tab closes the template fields before the closing brace and newline are
        // added.
        toString += "\tTmp[3].Length: " + templates.get(ImageIndex.THREE.getValue()).length + "\t";
        toString += "}\n";

        return toString;
    }
}
