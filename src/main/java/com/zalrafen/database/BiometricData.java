package com.zalrafen.database;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.util.BitmapUtils;
import com.util.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds three image slots and three template slots, addressed by ImageIndex ONE to THREE. An empty
 * array marks an unused slot. Null is never stored, because every constructor and setter here
 * refuses it.
 */
public class BiometricData {
    private String guid = "";
    /**
     * Both lists start with three empty entries so that get() and set() at indices 0 to 2 stay in
     * range. Their size stays 3, since nothing adds or removes entries.
     */
    private List<byte[]> images = new ArrayList<>(
            Arrays.asList(new byte[0], new byte[0], new byte[0]));
    private List<byte[]> templates = new ArrayList<>(
            Arrays.asList(new byte[0], new byte[0], new byte[0]));

    public BiometricData() {
    }

    /**
     * Creates BiometricData object with 1 image.
     * @param image1 - First image.
     */
    public BiometricData(@Nullable byte[] image1) {
        // A null image or one over 500000 bytes is dropped silently and its slot stays empty;
        // unlike setImage, a constructor cannot report the rejection. An empty array is accepted
        // but leaves the slot empty just the same.
        if (image1 == null)
            return;
        else if (image1.length > 500000)
            return;
        // Writes the list directly instead of calling setImage. FingerprintRecord overrides
        // setImage and updates its DPI list, which is not yet initialised while this superclass
        // constructor runs.
        this.images.set(ImageIndex.ONE.getValue(), image1);
    }

    /**
     * Creates BiometricData object with 2 images;
     * @param image1 - First image.
     * @param image2 - Second image.
     */
    public BiometricData(@Nullable byte image1[], @Nullable byte image2[]) {
        // Each slot is checked on its own, so a rejected first image does not stop the second from
        // being stored.
        this(image1);
        if (image2 == null)
            return;
        else if (image2.length > 500000)
            return;
        this.images.set(ImageIndex.TWO.getValue(), image2);
    }

    /**
     * Creates BiometricData object with 3 images;
     * @param image1 - First image.
     * @param image2 - Second image.
     * @param image3 - Third image.
     */
    public BiometricData(@Nullable byte[] image1, @Nullable byte image2[], @Nullable byte image3[]) {
        this(image1, image2);
        if (image3 == null)
            return;
        else if (image3.length > 500000)
            return;
        this.images.set(ImageIndex.THREE.getValue(), image3);
    }

    /**
     * Creates BiometricData object with 1 image.
     * @param image1 - First image.
     */
    public BiometricData(@Nullable Bitmap image1) {
        this(BitmapUtils.toBytes(image1));
    }

    /**
     * Creates BiometricData object with 2 images.
     * @param image1 - First image.
     * @param image2 - Second image.
     */
    public BiometricData(@Nullable Bitmap image1, @Nullable Bitmap image2) {
        this(BitmapUtils.toBytes(image1), BitmapUtils.toBytes(image2));
    }

    /**
     * Creates BiometricData object with 3 images.
     * @param image1 - First image.
     * @param image2 - Second image.
     * @param image3 - Third image.
     */
    public BiometricData(@Nullable Bitmap image1, @Nullable Bitmap image2,
                         @Nullable Bitmap image3) {
        this(BitmapUtils.toBytes(image1), BitmapUtils.toBytes(image2), BitmapUtils.toBytes(image3));
    }

    /**
     * Creates BiometricData object with 1 image.
     *
     * @param image1 - Absolute file path of first image.
     */
    public BiometricData(@Nullable String image1) {
        this(FileUtils.readBitmap(image1));
    }

    /**
     * Creates BiometricData object with 2 images.
     *
     * @param image1 - Absolute file path of first image.
     * @param image2 - Absolute file path of second image.
     */
    public BiometricData(@Nullable String image1, @Nullable String image2) {
        this(FileUtils.readBitmap(image1), FileUtils.readBitmap(image2));
    }

    /**
     * Creates BiometricData object with 3 images.
     * @param image1 - Absolute file path of first image.
     * @param image2 - Absolute file path of second image.
     * @param image3 - Absolute file path of third image.
     */
    public BiometricData(@Nullable String image1, @Nullable String image2,
                         @Nullable String image3) {
        this(FileUtils.readBitmap(image1), FileUtils.readBitmap(image2), FileUtils.readBitmap(image3));
    }


    @NonNull
    public String getGUID() {
        return guid;
    }

    /**
     * Gets the list of all images.
     *
     * @return all of the images.
     */
    @NonNull
    public List<byte[]> getImages() {
        // Returns the backing list itself, so changes made through it alter this record.
        return images;
    }

    /**
     * Gets the specified image
     * @param imageIndex - Index of the image to retrieve.
     *
     * @return the desired image at the index if available, else empty byte array.
     */
    @NonNull
    public byte[] getImage(ImageIndex imageIndex) {
        return images.get(imageIndex.getValue());
    }

    /**
     * Gets the first, valid image.
     * @return the first available image.
     */
    @NonNull
    public byte[] getFirstValidImage() {
        // Slots are tried in order ONE, TWO, THREE. The result is an empty array when all three
        // are empty.
        byte[] image = new byte[0];
        if (images.get(ImageIndex.ONE.getValue()).length > 0) {
            image = images.get(ImageIndex.ONE.getValue());
        } else if (images.get(ImageIndex.TWO.getValue()).length > 0) {
            image = images.get(ImageIndex.TWO.getValue());
        } else if (images.get(ImageIndex.THREE.getValue()).length > 0) {
            image = images.get(ImageIndex.THREE.getValue());
        }
        return image;
    }

    /**
     * Returns images in bitmap form.
     *
     * @return the images as bitmaps.
     */
    @NonNull
    public List<Bitmap> getImagesAsBitmaps() {
        List<Bitmap> bitmaps = new ArrayList<>(3);
        bitmaps.add(BitmapUtils.toBitmap(
                images.get(ImageIndex.ONE.getValue())));
        bitmaps.add(BitmapUtils.toBitmap(
                images.get(ImageIndex.TWO.getValue())));
        bitmaps.add(BitmapUtils.toBitmap(
                images.get(ImageIndex.THREE.getValue())));
        return bitmaps;
    }

    /**
     * Gets the specified image as a bitmap.
     *
     * @param imageIndex - The index of the desired image.
     * @return the image as a bitmap, if it exists, else null.
     */
    @Nullable
    public Bitmap getImageAsBitmap(ImageIndex imageIndex) {
        return BitmapUtils.toBitmap(images.get(imageIndex.getValue()));
    }

    /**
     * Gets the list of all templates.
     * @return all of the templates.
     */
    @NonNull
    public List<byte[]> getTemplates() {
        return templates;
    }

    /**
     * Gets the specified template
     * @param imageIndex - Index of the template to retrieve.
     *
     * @return the desired template at the index if available, else empty byte array.
     */
    @NonNull
    public byte[] getTemplate(ImageIndex imageIndex) {
        return templates.get(imageIndex.getValue());
    }

    /**
     * Gets the first, valid template.
     * @return the first available template.
     */
    @NonNull
    public byte[] getFirstValidTemplate() {
        // Same order and same empty result as getFirstValidImage.
        byte[] template = new byte[0];
        if (templates.get(ImageIndex.ONE.getValue()).length > 0) {
            template = templates.get(ImageIndex.ONE.getValue());
        } else if (templates.get(ImageIndex.TWO.getValue()).length > 0) {
            template = templates.get(ImageIndex.TWO.getValue());
        } else if (templates.get(ImageIndex.THREE.getValue()).length > 0) {
            template = templates.get(ImageIndex.THREE.getValue());
        }
        return template;
    }

    /**
     * Null and empty both become "", so getGUID never returns null.
     */
    public void setGUID(String guid) {
        if (guid == null || guid.isEmpty()) {
            this.guid = "";
            return;
        }
        this.guid = guid;
    }

    /**
     * Sets the image at the specified index.
     * @param index - The index where the image will be stored.
     * @param image - The image (as a byte array) to store at the specified index.
     * @return True if successfully set the image, else false.
     */
    public boolean setImage(ImageIndex index, @Nullable byte[] image) {
        // Empty arrays are refused here, so this cannot clear a slot; deleteImage does that. The
        // limit is inclusive: an image of exactly 500000 bytes is stored.
        if (image == null || image.length == 0) {
            return false;
        } else if (image.length > 500000) {
            return false;
        }
        this.images.set(index.getValue(), image);
        return true;
    }

    /**
     * Sets the image at the specified index.
     * @param index - The index where the image will be stored.
     * @param image - The image (as a bitmap) to store at the specified index.
     * @return True if successfully set the image, else false.
     */
    public boolean setImage(ImageIndex index, @Nullable Bitmap image) {
        return setImage(index, BitmapUtils.toBytes(image));
    }

    /**
     * Sets the image at the specified index.
     * @param index - The index where the image will be stored.
     * @param imageAbsFilePath - The image file path to store at the specified index.
     * @return True if successfully set the image, else false.
     */
    public boolean setImage(ImageIndex index, @Nullable String imageAbsFilePath) {
        return setImage(index, FileUtils.readBitmap(imageAbsFilePath));
    }

    /**
     * Sets the template at the specified index.
     * @param index - The index where the template will be stored.
     * @param template - The template (as a byte array) to store at the specified index.
     * @return True if successfully set the template, else false.
     */
    public boolean setTemplate(ImageIndex index, byte[] template) {
        // Same rules as setImage: null, empty or over 500000 bytes returns false and leaves the
        // slot unchanged.
        if (template == null || template.length == 0) {
            return false;
        } else if (template.length > 500000) {
            return false;
        }
        this.templates.set(index.getValue(), template);
        return true;
    }

    /**
     * Sets the image at the specified index to an empty byte array.
     *
     * @param imageIndex - The index of the image that you want to remove.
     */
    public void deleteImage(ImageIndex imageIndex) {
        // The only way to empty an image slot, since setImage rejects empty arrays.
        this.images.set(imageIndex.getValue(), new byte[0]);
    }

    /**
     * Sets the template at the specified index to an empty byte array.
     *
     * @param imageIndex - The index of the template that you want to remove.
     */
    public void deleteTemplate(ImageIndex imageIndex) {
        this.templates.set(imageIndex.getValue(), new byte[0]);
    }

}
