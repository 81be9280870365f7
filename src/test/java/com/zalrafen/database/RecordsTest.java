/*
 * Checks the record classes without the service: BiometricData's three image and template slots
 * and their size rules, records built from file paths and bitmaps, per-image DPIs in
 * FingerprintRecord, a FaceRecord Parcel round trip, MatchItem's text format, and code-to-constant
 * lookups. Records load images from paths themselves, so a path that fails to load leaves its slot
 * empty instead of throwing.
 */
package com.zalrafen.database;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.os.Parcel;

import com.util.BitmapUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    /**
     * The records take these as file paths; this sample decodes to an image 260 pixels high, which
     * the face test relies on.
     */
    private static final String FINGER = new File("stubs/samples/finger.png").getAbsolutePath();
    private static final String EYE = new File("stubs/samples/left_eye.png").getAbsolutePath();

    @Test
    public void imageSlotsRefuseNullEmptyAndOversizeData() {
        // 500001 bytes is one more than the largest size accepted here, 500000, which setImage
        // takes below.
        byte[] big = new byte[500001];
        // The constructor applies the same rules as setImage: the oversize first image and the
        // null second leave empty slots instead of failing.
        BiometricData data = new BiometricData(big, null, new byte[]{1});
        // An empty slot reads as a zero-length array, not null.
        assertEquals(0, data.getImage(ImageIndex.ONE).length);
        assertEquals(0, data.getImage(ImageIndex.TWO).length);
        // getFirstValidImage skips empty slots, so here it returns the third.
        assertArrayEquals(new byte[]{1}, data.getFirstValidImage());

        assertFalse(data.setImage(ImageIndex.ONE, (byte[]) null));
        assertFalse(data.setImage(ImageIndex.ONE, new byte[0]));
        assertFalse(data.setImage(ImageIndex.ONE, big));
        // Templates follow the same size and emptiness limits as images.
        assertFalse(data.setTemplate(ImageIndex.ONE, big));
        assertFalse(data.setTemplate(ImageIndex.ONE, new byte[0]));
        assertTrue(data.setImage(ImageIndex.TWO, new byte[500000]));
        assertEquals(500000, data.getFirstValidImage().length);
        // Once slot two is deleted, the third image is again the first valid one.
        data.deleteImage(ImageIndex.TWO);
        assertArrayEquals(new byte[]{1}, data.getFirstValidImage());

        // With no template set, the result is an empty array rather than null.
        assertEquals(0, data.getFirstValidTemplate().length);
        assertTrue(data.setTemplate(ImageIndex.THREE, new byte[]{7}));
        assertArrayEquals(new byte[]{7}, data.getFirstValidTemplate());
    }

    @Test
    public void recordsBuiltFromFilesAndBitmapsHoldDecodableImages() {
        // Slot one gets null and slot two a path that cannot be read, so both stay empty; only
        // slot three holds EYE.
        IrisRecord iris = new IrisRecord(IrisRecord.Position.LEFT_EYE, null, "/no/such.png", EYE);
        assertEquals(0, iris.getImage(ImageIndex.ONE).length);
        assertEquals(0, iris.getImage(ImageIndex.TWO).length);
        // getImageAsBitmap decodes the stored bytes; the sample eye is 160 by 120.
        Bitmap eye = iris.getImageAsBitmap(ImageIndex.THREE);
        assertEquals(160, eye.getWidth());
        assertEquals(120, eye.getHeight());
        // getImagesAsBitmaps keeps one entry per slot, with null where the slot is empty.
        assertNull(iris.getImagesAsBitmaps().get(0));

        FaceRecord face = new FaceRecord(eye);
        // A Bitmap given to a record is stored as the bytes BitmapUtils.toBytes produces for it.
        assertArrayEquals(BitmapUtils.toBytes(eye), face.getFirstValidImage());
        assertTrue(face.setImage(ImageIndex.TWO, FINGER));
        // Setting an image from a path reports false when the file cannot be read.
        assertFalse(face.setImage(ImageIndex.THREE, "/no/such.png"));
        assertEquals(260, face.getImageAsBitmap(ImageIndex.TWO).getHeight());
    }

    @Test
    public void fingerprintDpisFollowTheirImages() {
        // Each path is paired with the DPI after it; the DPI list keeps all three even though the
        // second image failed to load.
        FingerprintRecord record = new FingerprintRecord(FingerprintRecord.Position.RIGHT_INDEX,
                FINGER, 500, "/no/such.png", 1000, FINGER, 300);
        assertEquals(java.util.Arrays.asList(500, 1000, 300), record.getImageDPIs());
        assertEquals(0, record.getImage(ImageIndex.TWO).length);

        assertTrue(record.setImage(ImageIndex.TWO, new byte[]{2}, 700));
        assertEquals(700, record.getImageDPI(ImageIndex.TWO));
        // A rejected image leaves both the old bytes and the old DPI in place.
        assertFalse(record.setImage(ImageIndex.TWO, new byte[0], 900));
        assertEquals(700, record.getImageDPI(ImageIndex.TWO));
        assertArrayEquals(new byte[]{2}, record.getImage(ImageIndex.TWO));
        assertTrue(record.setImage(ImageIndex.TWO, FINGER));
        // Setting an image from a path without a DPI resets that slot's DPI to -1.
        assertEquals(-1, record.getImageDPI(ImageIndex.TWO));
        // A bitmap image can carry a DPI too; here it is built from slot two's bytes.
        assertTrue(record.setImage(ImageIndex.THREE, BitmapUtils.toBitmap(record.getImage(ImageIndex.TWO)), 508));
        assertEquals(508, record.getImageDPI(ImageIndex.THREE));
    }

    @Test
    public void faceRecordSurvivesAParcel() {
        // Image slot two is left null, so the round trip must also keep an empty slot.
        FaceRecord face = new FaceRecord(new byte[]{1, 2}, null, new byte[]{3});
        face.setTemplate(ImageIndex.TWO, new byte[]{9, 8});
        Parcel parcel = Parcel.obtain();
        face.writeToParcel(parcel, 0);
        // The parcel is rewound before reading; otherwise createFromParcel would start after the
        // written data.
        parcel.setDataPosition(0);
        FaceRecord copy = FaceRecord.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Every slot is compared, including the empty image slot two and the template set after
        // construction.
        for (ImageIndex i : new ImageIndex[]{ImageIndex.ONE, ImageIndex.TWO, ImageIndex.THREE}) {
            assertArrayEquals(face.getImage(i), copy.getImage(i));
            assertArrayEquals(face.getTemplate(i), copy.getTemplate(i));
        }
    }

    @Test
    public void matchItemsParseAndDropMalformedEntries() {
        // Round trip: toString produces the text that parse reads, with the fields in the order
        // id, fingerprint, face and iris score.
        MatchItem item = MatchItem.parse(new MatchItem(7, 80, 60, 40).toString());
        assertEquals(7, item.getID());
        assertEquals(80, item.getFingerprintScore());
        assertEquals(60, item.getFaceScore());
        assertEquals(40, item.getIrisScore());
        assertNull(MatchItem.parse(null));
        assertNull(MatchItem.parse(""));
        // Exactly four comma-separated fields are accepted; three or five give null.
        assertNull(MatchItem.parse("1,2,3"));
        assertNull(MatchItem.parse("1,2,3,4,5"));

        // Entries are separated by semicolons; malformed or empty entries are dropped and the rest
        // kept in order, so "3,70,0,0" and "5,0,90,10" survive.
        java.util.List<MatchItem> items = MatchItem.parseArray("3,70,0,0;bad;;5,0,90,10");
        assertEquals(2, items.size());
        assertEquals(3, items.get(0).getID());
        assertEquals(90, items.get(1).getFaceScore());
        assertTrue(MatchItem.parseArray(null).isEmpty());
        assertTrue(MatchItem.parseArray("").isEmpty());
    }

    @Test
    public void codesLookUpTheirConstants() {
        assertEquals(ImageIndex.ONE, ImageIndex.valueOf(-4));
        assertEquals(ImageIndex.TWO, ImageIndex.valueOf(1));
        assertEquals(ImageIndex.THREE, ImageIndex.valueOf(3));
        // Every constant must round-trip through getValue and valueOf, which also proves that no
        // two constants in an enum share a code.
        for (FingerprintRecord.Position p : FingerprintRecord.Position.values()) {
            assertEquals(p, FingerprintRecord.Position.valueOf(p.getValue()));
        }
        // Code 10 must give LEFT_THUMB, the position the enroll test reads back at index 5.
        assertEquals(FingerprintRecord.Position.LEFT_THUMB, FingerprintRecord.Position.valueOf(10));
        for (IrisRecord.Position p : IrisRecord.Position.values()) {
            assertEquals(p, IrisRecord.Position.valueOf(p.getValue()));
        }
        for (BiometricDatabase.Status s : BiometricDatabase.Status.values()) {
            assertEquals(s, BiometricDatabase.Status.valueOf(s.getValue()));
        }
    }
}
