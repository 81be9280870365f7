/*
 * Holds one eye's iris capture: a Position tag plus up to three images handed to the BiometricData
 * superclass as byte arrays. Constructors chain from file paths to Bitmaps (FileUtils.readBitmap),
 * then to bytes (BitmapUtils.toBytes), and finally into the superclass constructor that takes the
 * same number of images. Position maps between its constants and their integer codes. toString
 * reports the position and the length of each of the three images and three templates read back
 * from the superclass.
 */
package com.zalrafen.database;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;

import com.util.BitmapUtils;
import com.util.FileUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "unused"})
public class IrisRecord extends BiometricData {

    // Each constant carries an integer code, and valueOf(int) turns a code back into its constant.
    public enum Position {
        UNKNOWN(-1),
        LEFT_EYE(0),
        RIGHT_EYE(1),
        TOTAL(2);

        /**
         * Filled once in the static block from values(), keyed by code; the codes are distinct, so
         * no entry overwrites another.
         */
        private static Map<Integer, Position> valueMap = new HashMap<>();
        static {
            for (Position position: Position.values()) {
                valueMap.put(position.value, position);
            }
        }

        /**
         * Overloads the built-in valueOf(String) and returns UNKNOWN rather than null for an
         * unmapped code, e.g. valueOf(1) gives RIGHT_EYE, valueOf(2) gives TOTAL and valueOf(7)
         * gives UNKNOWN.
         */
        public static Position valueOf(int val) {
            try {
                Position position = valueMap.get(val);
                return position != null ? position : UNKNOWN;
            } catch(Exception e) {
                return UNKNOWN;
            }
        }

        private int value;
        Position(int val) {
            value = val;
        }

        public int getValue() { return value; }
    }

    private Position position;

    // Sets only the position; no images are passed to the superclass.
    public IrisRecord(Position position) {
        this.position = position;
    }

    public IrisRecord(Position position, @Nullable byte[] imageOne) {
        super(imageOne);
        this.position = position;
    }

    public IrisRecord(Position position, @Nullable byte[] imageOne, @Nullable byte[] imageTwo) {
        super(imageOne, imageTwo);
        this.position = position;
    }

    public IrisRecord(Position position, @Nullable byte[] imageOne, @Nullable byte[] imageTwo, @Nullable byte[] imageThree) {
        super(imageOne, imageTwo, imageThree);
        this.position = position;
    }

    public IrisRecord(Position position, @Nullable Bitmap imageOne) {
        this(position, BitmapUtils.toBytes(imageOne));
    }

    public IrisRecord(Position position, @Nullable Bitmap imageOne, @Nullable Bitmap imageTwo) {
        this(position, BitmapUtils.toBytes(imageOne), BitmapUtils.toBytes(imageTwo));
    }

    public IrisRecord(Position position, @Nullable Bitmap imageOne, @Nullable Bitmap imageTwo, @Nullable Bitmap imageThree) {
        this(position, BitmapUtils.toBytes(imageOne), BitmapUtils.toBytes(imageTwo), BitmapUtils.toBytes(imageThree));
    }

    // Each path is read into a Bitmap, which the Bitmap overload taking the same number of images
    // then converts to bytes.
    public IrisRecord(Position position, @Nullable String imageOneAbsPath) {
        this(position, FileUtils.readBitmap(imageOneAbsPath));
    }

    public IrisRecord(Position position, @Nullable String imageOneAbsPath, @Nullable String imageTwoAbsPath) {
        this(position, FileUtils.readBitmap(imageOneAbsPath), FileUtils.readBitmap(imageTwoAbsPath));
    }

    public IrisRecord(Position position, @Nullable String imageOneAbsPath, @Nullable String imageTwoAbsPath, @Nullable String imageThreeAbsPath) {
        this(position, FileUtils.readBitmap(imageOneAbsPath), FileUtils.readBitmap(imageTwoAbsPath), FileUtils.readBitmap(imageThreeAbsPath));
    }

    public Position getPosition() { return position; }
    public void setPosition(Position val) { position = val; }

    @Override
    public String toString() {
        String str = "{\n";

        str += ("\tPosition: " + position.name() + "\n");

        // Reading length at each ImageIndex requires both lists to hold a non-null array at all
        // three indices, and name() requires a non-null position.
        List<byte[]> images = super.getImages();

        str += ("\tImage[1].Length: " + images.get(ImageIndex.ONE.getValue()).length + "\n");
        str += ("\tImage[2].Length: " + images.get(ImageIndex.TWO.getValue()).length + "\n");
        str += ("\tImage[3].Length: " + images.get(ImageIndex.THREE.getValue()).length + "\n");
        List<byte[]> templates = super.getTemplates();
        str += ("\tTemplate[1].Length: " + templates.get(ImageIndex.ONE.getValue()).length + "\n");
        str += ("\tTemplate[2].Length: " + templates.get(ImageIndex.TWO.getValue()).length + "\n");
        str += ("\tTemplate[3].Length: " + templates.get(ImageIndex.THREE.getValue()).length + "\n");

        str += "}\n";

        return str;
    }

}
