/*
 * Tests the template and image jobs of BiometricsManager: FMD from a bitmap or WSQ bytes, FMD
 * comparison, FMD to CCF and back, WSQ compression and decompression, and the timeouts of the sync
 * forms. Each async call stores its code and value in reply, and reply() runs the main looper
 * until one is there, then clears it, so calls must go one at a time, each followed by reply().
 * The fields are built per test instance, so every test gets a fresh host with an initialised
 * manager.
 */
package com.zalrafen.biometrics;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.zalrafen.biometrics.Biometrics.FMDFormat;
import com.zalrafen.biometrics.Biometrics.ResultCode;
import com.zalrafen.service.ServiceHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class TemplateJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Built with no settings changes, so the service runs on its defaults.
     */
    private final ServiceHost host = new ServiceHost();
    private final BiometricsManager manager = host.initialized();
    /**
     * Holds the one pending reply; the callbacks set it and reply() clears it.
     */
    private final AtomicReference<Object[]> reply = new AtomicReference<>();
    /**
     * The path is relative to the working directory.
     */
    private final Bitmap finger = BitmapFactory.decodeFile("stubs/samples/finger.png");

    private Object[] reply() {
        ServiceHost.idleUntil(() -> reply.get() != null);
        // getAndSet(null) makes the next reply() wait for a new reply instead of returning the old
        // one.
        return reply.getAndSet(null);
    }

    private byte[] fmd(Bitmap image) {
        manager.convertToFMD(image, FMDFormat.ISO_19794_2_2005, (code, fmd) -> reply.set(new Object[]{code, fmd}));
        Object[] got = reply();
        assertEquals(ResultCode.OK, got[0]);
        return (byte[]) got[1];
    }

    /**
     * The score is a float; a later test expects exactly 100 for the same finger.
     */
    private float compare(byte[] one, byte[] two) {
        manager.compareFMD(one, two, FMDFormat.ISO_19794_2_2005, (code, score) -> reply.set(new Object[]{code, score}));
        Object[] got = reply();
        assertEquals(ResultCode.OK, got[0]);
        return (float) got[1];
    }

    /** A second capture of the finger: turned a little. */
    private Bitmap turned() {
        Bitmap out = Bitmap.createBitmap(finger.getWidth(), finger.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        Matrix matrix = new Matrix();
        // Rotates 5 degrees about the centre; the white fill covers the corners the rotated image
        // leaves bare.
        matrix.setRotate(5, finger.getWidth() / 2f, finger.getHeight() / 2f);
        canvas.drawBitmap(finger, matrix, null);
        return out;
    }

    /** Another finger: ridges round another centre. */
    private Bitmap otherFinger() {
        Bitmap out = Bitmap.createBitmap(finger.getWidth(), finger.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5);
        // Rings of radius 8, 22, 36, 50, 64 and 78 around (70,100), stroked 5 wide.
        for (int r = 8; r < 90; r += 14) {
            canvas.drawCircle(70, 100, r, paint);
        }
        return out;
    }

    private File png(Bitmap image) throws Exception {
        // newFile throws if the file already exists, so png() can be called only once per test.
        File file = folder.newFile("finger.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private CCFToFMDSyncResponse ccfToFmd(byte[] ccf, int sizeX, int timeout) {
        // Only the width varies; a width of 0 is used below to make the conversion fail.
        return manager.convertCCFToFMDSync(ccf, (short) sizeX, (short) 260, (short) 500, (short) 500, timeout);
    }

    private String compressToWsq(String path) {
        // Returns the WSQ path, or null when the job fails.
        manager.compressToWSQ(path, 0.75f, (code, wsq) -> reply.set(new Object[]{code, wsq}));
        return (String) reply()[1];
    }

    private byte[] decompress(Object wsq) {
        if (wsq instanceof String) {
            manager.decompressWSQ((String) wsq, (code, raw) -> reply.set(new Object[]{code, raw}));
        } else {
            manager.decompressWSQ((byte[]) wsq, (code, raw) -> reply.set(new Object[]{code, raw}));
        }
        Object[] got = reply();
        // OK is expected exactly when data came back, so a failing decompress must also report
        // FAIL.
        assertEquals(got[1] != null ? ResultCode.OK : ResultCode.FAIL, got[0]);
        return (byte[]) got[1];
    }

    private static byte[] grey(Bitmap image) {
        byte[] grey = new byte[image.getWidth() * image.getHeight()];
        for (int i = 0; i < grey.length; i++) {
            // Row-major, using the red channel as grey: with width 200, i=205 reads pixel (5,1).
            grey[i] = (byte) Color.red(image.getPixel(i % image.getWidth(), i / image.getWidth()));
        }
        return grey;
    }

    @Test
    public void fmdScoresTellOneFingerFromAnother() {
        byte[] fmd = fmd(finger);
        // A turned copy of the same finger must score at least 80, and the other finger below 50.
        assertTrue(compare(fmd, fmd(turned())) >= 80);
        assertTrue(compare(fmd, fmd(otherFinger())) < 50);
    }

    @Test
    public void syncFmdFromBitmapOrWsqRecordsFormatAndFailsOnUnreadableInput() throws Exception {
        ConvertToFMDSyncResponse ansi = manager.convertToFMDSync(finger, FMDFormat.ANSI_378_2004, 5000);
        assertEquals(ResultCode.OK, ansi.resultCode);
        byte[] wsq = Files.readAllBytes(new File(compressToWsq(png(finger).getPath())).toPath());
        // An ANSI template made from the WSQ bytes must equal the one made from the bitmap.
        assertArrayEquals(ansi.fmd, manager.convertToFMDSync(wsq, FMDFormat.ANSI_378_2004, 5000).fmd);
        byte[] iso = manager.convertToFMDSync(wsq, FMDFormat.ISO_19794_2_2005, 5000).fmd;
        // ISO templates from the WSQ and from the bitmap must score exactly 100.
        assertEquals(100, manager.compareFMDSync(iso, fmd(finger), FMDFormat.ISO_19794_2_2005, 5000).score, 0);

        assertEquals(ResultCode.FAIL, manager.convertToFMDSync(new byte[]{1, 2}, FMDFormat.ANSI_378_2004, 5000)
                .resultCode);
        // Templates in different formats cannot be compared, and WSQ bytes are not a template.
        assertEquals(ResultCode.FAIL, manager.compareFMDSync(ansi.fmd, iso, FMDFormat.ANSI_378_2004, 5000).resultCode);
        assertEquals(ResultCode.FAIL, manager.compareFMDSync(iso, wsq, FMDFormat.ISO_19794_2_2005, 5000).resultCode);
    }

    @Test
    public void fmdToCcfToFmdGivesTheTemplateBack() {
        byte[] fmd = fmd(finger);
        manager.convertFMDToCCF(fmd, (code, ccf) -> reply.set(new Object[]{code, ccf}));
        byte[] ccf = (byte[]) reply()[1];
        manager.convertCCFToFMD(ccf, (short) 200, (short) 260, (short) 500, (short) 500,
                (code, back) -> reply.set(new Object[]{code, back}));
        assertArrayEquals(fmd, (byte[]) reply()[1]);

        FMDToCCFSyncResponse sync = manager.convertFMDToCCFSync(fmd, 5000);
        assertArrayEquals(ccf, sync.ccfTemplate);
        assertArrayEquals(fmd, ccfToFmd(ccf, 200, 5000).fmdTemplate);
        // Each form rejects the other's data: CCF given as FMD and FMD given as CCF both fail.
        assertEquals(ResultCode.FAIL, manager.convertFMDToCCFSync(ccf, 5000).resultCode);
        assertEquals(ResultCode.FAIL, ccfToFmd(fmd, 200, 5000).resultCode);
        assertEquals(ResultCode.FAIL, ccfToFmd(ccf, 0, 5000).resultCode);
    }

    @Test
    public void wsqFileBesideTheImageGivesItsGreyPixelsBack() throws Exception {
        File image = png(finger);
        String wsq = compressToWsq(image.getPath());
        // The WSQ file is written beside the image with the .wsq extension and returned as an
        // absolute path.
        assertEquals(new File(folder.getRoot(), "finger.wsq").getAbsolutePath(), wsq);
        // Decompressing by path or from the file's bytes gives back the image's grey bytes.
        assertArrayEquals(grey(finger), decompress(wsq));
        assertArrayEquals(grey(finger), decompress(Files.readAllBytes(new File(wsq).toPath())));

        assertNull(compressToWsq(new File(folder.getRoot(), "none.png").getPath()));
        // A missing image gives no WSQ, and a PNG is not accepted as WSQ input.
        assertNull(decompress(image.getPath()));
    }

    @Test
    public void largeWsqComesInTwoRepliesThatTheSdkJoins() throws Exception {
        Bitmap large = Bitmap.createScaledBitmap(finger, 800, 700, true);
        String wsq = compressToWsq(png(large).getPath());
        // 800 by 700 gives 560000 grey bytes; the joined reply must contain all of them in order.
        assertArrayEquals(grey(large), decompress(wsq));
    }

    @Test
    public void syncFormsFailAfterTheirTimeoutWhenNoReplyComes() {
        ConvertToFMDSyncResponse converted = manager.convertToFMDSync(finger, FMDFormat.ISO_19794_2_2005, 5000);
        byte[] fmd = converted.fmd;
        byte[] ccf = manager.convertFMDToCCFSync(fmd, 5000).ccfTemplate;
        assertEquals(ResultCode.OK, ccfToFmd(ccf, 200, 5000).resultCode);
        assertEquals(ResultCode.OK, manager.compareFMDSync(fmd, fmd, FMDFormat.ISO_19794_2_2005, 5000).resultCode);
        // Destroying the service means no further replies, so every sync call can end only by its
        // own timeout.
        host.controller.destroy();

        long start = System.currentTimeMillis();
        assertEquals(ResultCode.FAIL, manager.convertToFMDSync(finger, FMDFormat.ISO_19794_2_2005, 300).resultCode);
        // The call must wait out the full 300 ms before failing.
        assertTrue(System.currentTimeMillis() - start >= 300);
        assertEquals(ResultCode.FAIL, manager.convertFMDToCCFSync(fmd, 300).resultCode);
        assertEquals(ResultCode.FAIL, ccfToFmd(ccf, 200, 300).resultCode);
        assertEquals(ResultCode.FAIL, manager.compareFMDSync(fmd, fmd, FMDFormat.ISO_19794_2_2005, 300).resultCode);
    }
}
