/*
 * Tests, under Robolectric, the capture and device jobs of BiometricsManager against a service run
 * by ServiceHost, whose settings are changed by "KEY=VALUE" strings and whose images are looked up
 * in the temporary folder. Each test builds a manager with manager(), starts a job with a Rec as
 * its listener, and takes the matching callback with Rec.await, which runs the main looper until
 * that reply is recorded. place() puts an image into the folder while a job is waiting, so the
 * finger or eye turns up part-way through. settle() runs the looper for a fixed span, so a test
 * can show that no further reply comes.
 */
package com.zalrafen.biometrics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.zalrafen.biometrics.Biometrics.CloseReasonCode;
import com.zalrafen.biometrics.Biometrics.ResultCode;
import com.zalrafen.biometrics.Biometrics.ScanType;
import com.zalrafen.service.ServiceHost;
import com.zalrafen.service.StandInService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;

/** The capture jobs of BiometricsManager bound to the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class ScannerJobsTest {

    /**
     * Resolved once against the working directory when the class loads; finger.png and
     * right_eye.png must exist there.
     */
    private static final File SAMPLES = new File("stubs/samples").getAbsoluteFile();

    /**
     * Its root is handed to ServiceHost.with, so the file names in the settings refer to files in
     * this folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only by manager(), so a test must call manager() before using host; a second call
     * replaces it.
     */
    private ServiceHost host;

    /** A manager bound to a stand-in whose settings have the given changes ("KEY=VALUE"). */
    private BiometricsManager manager(String... changes) throws Exception {
        // The changes override the service's default settings; tests that pass none rely wholly on
        // those defaults.
        host = ServiceHost.with(tmp.getRoot(), changes);
        return host.initialized();
    }

    /** Puts a sample image where the settings expect one, at once as a whole file. */
    private void place(String sample, String name) throws Exception {
        // The copy goes to a fresh file in the same folder and is then renamed atomically, so the
        // named file only ever appears complete, never half copied; keeping both files in one
        // folder keeps ATOMIC_MOVE possible.
        File part = tmp.newFile();
        Files.copy(new File(SAMPLES, sample).toPath(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.move(part.toPath(), new File(tmp.getRoot(), name).toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /** Runs the main looper for a while, so that any reply still to come is delivered. */
    private static void settle() throws InterruptedException {
        // Wall-clock deadline: the looper runs for at least 400 ms, and a reply that comes later
        // than that would not be seen by the checks that follow.
        long end = System.currentTimeMillis() + 400;
        ServiceHost.idleUntil(() -> System.currentTimeMillis() > end);
    }

    private static Bitmap sample(String name) {
        return BitmapFactory.decodeFile(new File(SAMPLES, name).getPath());
    }

    @Test
    public void initializeReportsTheSettingsRebindsUnbindsAndStops() throws Exception {
        // NFC card reader and FMD matcher are not among these changes, so the hasNFCCardReader and
        // hasFMDMatcher asserts below rely on the service's defaults.
        BiometricsManager m = manager("VERSION_NAME=7.1", "DEVICE_ID=D42", "PRODUCT_NAME=Trident 2",
                "DEVICE_FAMILY=Trident", "DEVICE_TYPE=Trident", "FINGERPRINT_SCANNER_TYPE=FAP20",
                "CARD=false", "USB_CAMERA=true", "IRIS_SCANNER=false", "MRZ_READER=false");
        assertEquals("7.1", m.getServiceVersion());
        assertEquals("D42", m.getDeviceID());
        assertEquals("Trident 2", m.getProductName());
        assertEquals(Biometrics.DeviceFamily.Trident, m.getDeviceFamily());
        assertEquals(Biometrics.DeviceType.Trident, m.getDeviceType());
        assertEquals(Biometrics.FingerprintScannerType.FAP20, m.getFingerprintScannerType());
        assertFalse(m.hasCardReader() || m.hasIrisScanner() || m.hasMRZReader() || m.hasUSBFileAccessEnabling());
        assertTrue(m.hasFingerprintScanner() && m.hasUSBCamera() && m.hasNFCCardReader() && m.hasFMDMatcher());

        // Lost service: a sync grab from a worker thread is queued, binds again and gets its reply.
        ServiceConnection connection = shadowOf(host.activity.getApplication()).getBoundServiceConnections().get(0);
        // The first bound connection is the manager's; calling onServiceDisconnected on it
        // directly marks the service as lost without unbinding anything.
        connection.onServiceDisconnected(null);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // Runs on a worker because grabFingerprintSync blocks until its reply, and replies are
        // delivered by the main looper, which only this test thread drives.
        Future<FingerprintSyncResponse> sync = worker.submit(() -> m.grabFingerprintSync(5000));
        // Keeps the looper running on the test thread, so the rebind and the grab's reply can both
        // happen before the future completes.
        ServiceHost.idleUntil(sync::isDone);
        assertEquals(ResultCode.OK, sync.get().resultCode);
        worker.shutdown();

        // false unbinds the connection but leaves the service running, so no stopped service is
        // recorded yet.
        m.finalizeBiometrics(false);
        assertTrue(shadowOf(host.activity.getApplication()).getUnboundServiceConnections().contains(connection));
        assertNull(shadowOf(host.activity.getApplication()).getNextStoppedService());
        // true also stops the service, which shows up as a stopped service in the service's
        // package.
        m.finalizeBiometrics(true);
        assertEquals("com.zalrafen.service", shadowOf(host.activity.getApplication()).getNextStoppedService().getComponent().getPackageName());

        // A request made before the first connection goes out after the service-info request.
        BiometricsManager early = new BiometricsManager(host.activity);
        // A concurrent list, so adds and reads need no locking whichever thread delivers the
        // callback.
        List<String> versions = new CopyOnWriteArrayList<>();
        early.initializeBiometrics((code, version, jarVersion) -> versions.add(version));
        Rec rec = new Rec();
        // Issued before the new manager has a connection, so the request must be held until the
        // bind; both its reply and the version callback then have to arrive.
        early.getFingerQuality(sample("finger.png"), rec);
        rec.await(c -> c[0] == ResultCode.OK);
        ServiceHost.idleUntil(() -> versions.contains("7.1"));
    }

    @Test
    public void grabWaitsForTheFingerThenSendsImageTemplateAndFile() throws Exception {
        // FINGER_IMAGE names the file the service waits for and FINGER_WAIT_MS how long it waits;
        // 10000 ms leaves time to place the image.
        BiometricsManager m = manager("FINGER_IMAGE=finger.png", "FINGER_WAIT_MS=10000");
        Rec rec = new Rec();
        m.grabFingerprint(ScanType.SINGLE_FINGER, rec);
        // The first INTERMEDIATE reply has no bitmap but does have a status, showing the service
        // is waiting for the finger.
        Object[] waiting = rec.await(c -> c[0] == ResultCode.INTERMEDIATE);
        assertNull(waiting[1]);
        assertNotNull(waiting[4]);
        place("finger.png", "finger.png");

        Object[] ok = rec.await(c -> c[0] == ResultCode.OK);
        // await removed the first INTERMEDIATE call, so this finds a later one that carries a
        // preview bitmap.
        assertNotNull("a preview before the image", rec.find(c -> c[0] == ResultCode.INTERMEDIATE && c[1] != null));
        Bitmap bitmap = (Bitmap) ok[1];
        assertEquals(200, bitmap.getWidth());
        // The grabbed template must equal a sync ISO_19794_2_2005 conversion of the same bitmap.
        assertArrayEquals((byte[]) ok[2], m.convertToFMDSync(bitmap, Biometrics.FMDFormat.ISO_19794_2_2005, 5000).fmd);
        // The file path in the reply decodes to an image 260 high, the same height as the bitmap
        // returned.
        assertEquals(260, BitmapFactory.decodeFile((String) ok[3]).getHeight());
        assertEquals("Capture Success", ok[4]);
    }

    @Test
    public void grabWithoutFingerFailsWithTheScannersHint() throws Exception {
        // none.png is never placed and the wait is only 200 ms, so the service gives up.
        BiometricsManager m = manager("FINGER_IMAGE=none.png", "FINGER_WAIT_MS=200");
        Rec rec = new Rec();
        m.grabFingerprint(ScanType.ROLL_SINGLE_FINGER, false, rec);
        Object[] fail = rec.await(c -> c[0] == ResultCode.FAIL);
        assertNull(fail[1]);
        assertTrue(((String) fail[4]).contains("no finger"));

        // The sync grab keeps the service's hint when the service fails first.
        FingerprintSyncResponse sync = m.grabFingerprintSync(5000);
        assertEquals(ResultCode.FAIL, sync.resultCode);
        assertEquals(fail[4], sync.status);
    }

    @Test
    public void fullListenerGetsBothFingersOfATwoFingerScan() throws Exception {
        // No changes: with the default settings the grab succeeds without any image being placed.
        BiometricsManager m = manager();
        Rec rec = new Rec();
        m.grabFingerprint(ScanType.TWO_FINGERS, rec.full());
        Object[] ok = rec.await(c -> c[0] == ResultCode.OK);
        assertEquals(100, ((Bitmap) ok[2]).getWidth());
        assertEquals(100, ((Bitmap) ok[3]).getWidth());
        // The left and right templates differ, so each half gets its own template.
        assertFalse(java.util.Arrays.equals((byte[]) ok[5], (byte[]) ok[6]));
        assertEquals(100, BitmapFactory.decodeFile((String) ok[8]).getWidth());
        assertEquals(100, BitmapFactory.decodeFile((String) ok[9]).getWidth());
        assertTrue(new File((String) ok[7]).isFile());
    }

    @Test
    public void rawPartsOfTwoFingersAreJoined() throws Exception {
        BiometricsManager m = manager();
        Rec rec = new Rec();
        m.grabFingerprint(ScanType.TWO_FINGERS_SPLIT, false, rec.raw());
        // Also requires a bitmap, so an OK call without one is skipped.
        Object[] ok = rec.await(c -> c[0] == ResultCode.OK && c[1] != null);
        byte[] raw = (byte[]) ok[4];
        Bitmap finger = sample("finger.png");
        // One byte per pixel of the whole 200 by 260 image: 52000 bytes.
        assertEquals(200 * 260, raw.length);
        // raw[99] is pixel (99,0), the last column of row 0 of the left half, while raw[26000]
        // (100*260) is pixel (100,0), the first pixel of the right half; so the whole left half
        // comes first and the right half follows, not row by row.
        assertEquals((byte) Color.red(finger.getPixel(99, 0)), raw[99]);
        assertEquals((byte) Color.red(finger.getPixel(100, 0)), raw[100 * 260]);
        // This listener gets no template.
        assertNull(ok[3]);
    }

    @Test
    public void multiListenerGetsEachFingerAndItsFile() throws Exception {
        BiometricsManager m = manager();
        Rec rec = new Rec();
        m.grabFingerprint(ScanType.FOUR_FINGERS, true, rec.multi());
        Object[] ok = rec.await(c -> c[0] == ResultCode.OK);
        assertEquals(4, ((Bitmap[]) ok[2]).length);
        // Each of the four finger images is 50 wide, and so is the file written for it.
        assertEquals(50, ((Bitmap[]) ok[2])[3].getWidth());
        assertEquals(50, BitmapFactory.decodeFile(((String[]) ok[4])[3]).getWidth());
    }

    @Test
    public void wsqListenerGetsTheWsqFileAndAnNfiqScore() throws Exception {
        BiometricsManager m = manager();
        Rec rec = new Rec();
        m.grabFingerprint(ScanType.SINGLE_FINGER, false, rec.wsq());
        Object[] ok = rec.await(c -> c[0] == ResultCode.OK);
        // The WSQ listener gets no image path; the WSQ file path follows in its own slot.
        assertNull(ok[3]);
        assertTrue(((String) ok[4]).endsWith(".wsq") && new File((String) ok[4]).length() > 0);
        int nfiq = (Integer) ok[6];
        // The NFIQ score must lie between 1 and 5.
        assertTrue(nfiq >= 1 && nfiq <= 5);
    }

    @Test
    public void syncGrabGivesImageAndRawOrTimesOut() throws Exception {
        BiometricsManager m = manager("FINGER_IMAGE=finger.png", "FINGER_WAIT_MS=10000");
        // The manager's 300 ms timeout ends before the service's 10000 ms wait, so the response
        // fails with status "Timeout".
        FingerprintSyncResponse timeout = m.grabFingerprintSync(300);
        assertEquals(ResultCode.FAIL, timeout.resultCode);
        assertEquals("Timeout", timeout.status);

        place("finger.png", "finger.png");
        FingerprintSyncResponse ok = m.grabFingerprintSync(5000);
        assertEquals(ResultCode.OK, ok.resultCode);
        assertEquals("Capture Success", ok.status);
        // The raw image has one byte for each of the 200 by 260 pixels.
        assertEquals(200 * 260, ok.rawImage.length);
        assertEquals(260, ok.bitmap.getHeight());
    }

    @Test
    public void closeReportsNormalAndClearsTheListeners() throws Exception {
        BiometricsManager m = manager();
        Rec reader = new Rec(), grab = new Rec();
        m.openFingerprintReader(reader);
        // openFingerprintReader replies with an "open" call carrying OK.
        assertEquals(ResultCode.OK, reader.await(c -> c[0] == "open")[1]);
        m.grabFingerprint(ScanType.SINGLE_FINGER, grab);
        grab.await(c -> c[0] == ResultCode.OK);
        m.closeFingerprintReader();
        for (Rec rec : new Rec[]{reader, grab}) {
            // One close call reaches both the reader listener and the grab listener.
            Object[] close = rec.await(c -> c[0] == "close");
            assertArrayEquals(new Object[]{"close", ResultCode.OK, CloseReasonCode.NORMAL}, close);
        }
        // await removed the calls it matched, so this counts only calls still recorded; a second
        // close after settle() must add none, because the first close cleared the listeners.
        int calls = reader.calls.size() + grab.calls.size();
        m.closeFingerprintReader();
        settle();
        assertEquals(calls, reader.calls.size() + grab.calls.size());
    }

    @Test
    public void cancelEndsAWaitingCapture() throws Exception {
        BiometricsManager m = manager("FINGER_IMAGE=finger.png", "FINGER_WAIT_MS=10000");
        Rec rec = new Rec();
        m.grabFingerprint(ScanType.SINGLE_FINGER, rec);
        rec.await(c -> c[0] == ResultCode.INTERMEDIATE);
        m.cancelCapture();
        settle();
        place("finger.png", "finger.png");
        settle();
        // await already removed the first INTERMEDIATE call, so an empty list shows that
        // cancelCapture brings no close callback, no preview and no result, even after the image
        // appears.
        assertTrue(rec.calls.isEmpty());
    }

    @Test
    public void screenOffAndShutdownCloseTheOpenListeners() throws Exception {
        BiometricsManager m = manager("FINGER_IMAGE=finger.png", "FINGER_WAIT_MS=10000");
        Rec reader = new Rec(), grab = new Rec();
        m.openFingerprintReader(reader);
        m.grabFingerprint(ScanType.SINGLE_FINGER, grab);
        grab.await(c -> c[0] == ResultCode.INTERMEDIATE);
        // Sent from the service's context; both the open reader and the waiting grab are closed
        // with SCREEN_OFF.
        host.service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        for (Rec rec : new Rec[]{reader, grab}) {
            assertEquals(CloseReasonCode.SCREEN_OFF, rec.await(c -> c[0] == "close")[2]);
        }

        Rec again = new Rec();
        m.openFingerprintReader(again);
        again.await(c -> c[0] == "open");
        host.service.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        assertEquals(CloseReasonCode.SYSTEM_OFF, again.await(c -> c[0] == "close")[2]);
        // The first reader was already closed by screen-off, so the shutdown does not reach it
        // again.
        assertNull(reader.find(c -> c[2] == CloseReasonCode.SYSTEM_OFF));
    }

    @Test
    public void irisesGiveTheChosenEyesAndFailWithoutOne() throws Exception {
        // The right eye's file name is set but the file is placed only later, so captures needing
        // the right eye fail until then.
        BiometricsManager m = manager("RIGHT_EYE_IMAGE=right.png");
        Rec rec = new Rec();
        m.captureIrises(Biometrics.EyeSelection.LEFT_EYE, rec);
        Object[] left = rec.await(c -> c[0] == ResultCode.OK);
        // A left-eye capture gives a 160-wide left bitmap, no right bitmap and a left image file.
        assertEquals(160, ((Bitmap) left[1]).getWidth());
        assertNull(left[2]);
        assertTrue(new File((String) left[3]).isFile());
        m.captureIrises(Biometrics.EyeSelection.BOTH_EYES, rec);
        // Both eyes fail while right.png is missing, and the right bitmap is null.
        assertNull(rec.await(c -> c[0] == ResultCode.FAIL)[2]);

        place("right_eye.png", "right.png");
        // Clears earlier calls, so the next OK await cannot match the left-eye reply.
        rec.calls.clear();
        m.captureIrises(Biometrics.EyeSelection.BOTH_EYES, rec);
        Object[] both = rec.await(c -> c[0] == ResultCode.OK);
        assertNotNull(both[1]);
        assertEquals(120, BitmapFactory.decodeFile((String) both[4]).getHeight());

        m.closeIrisScanner();
        // Closing goes to the listener used for the last iris capture, as a "closeIris" call with
        // NORMAL.
        assertArrayEquals(new Object[]{"closeIris", ResultCode.OK, CloseReasonCode.NORMAL},
                rec.await(c -> c[0] == "closeIris"));
    }

    @Test
    public void fingerQualityFollowsTheImagesContrast() throws Exception {
        BiometricsManager m = manager();
        Rec rec = new Rec();
        m.getFingerQuality(sample("finger.png"), rec);
        int finger = (Integer) rec.await(c -> c[0] == ResultCode.OK)[1];
        rec.calls.clear();
        Bitmap flat = Bitmap.createBitmap(200, 260, Bitmap.Config.ARGB_8888);
        // A single grey colour has no contrast, so its quality is 0.
        flat.eraseColor(0xff808080);
        m.getFingerQuality(flat, rec);
        assertEquals(0, rec.await(c -> c[0] == ResultCode.OK)[1]);
        assertTrue(finger > 20);
        // A null bitmap gets FAIL rather than a score.
        m.getFingerQuality((Bitmap) null, rec);
        rec.await(c -> c[0] == ResultCode.FAIL);
        m.getFingerQuality(new File(SAMPLES, "finger.png").getPath(), rec);
        // The path overload reads the same sample and must give the same score as the bitmap.
        assertEquals(finger, rec.await(c -> c[0] == ResultCode.OK)[1]);
    }

    @Test
    public void preferencesAreStoredAndAnUnsetKeyFails() throws Exception {
        BiometricsManager m = manager();
        Rec rec = new Rec();
        m.setPreferences("volume", "7", rec);
        // c -> true takes the first recorded call: OK with the key and value echoed.
        assertArrayEquals(new Object[]{ResultCode.OK, "volume", "7"}, rec.await(c -> true));
        rec.calls.clear();
        m.getPreferences("volume", rec);
        assertArrayEquals(new Object[]{ResultCode.OK, "volume", "7"}, rec.await(c -> true));
        // A key that was never set fails.
        m.getPreferences("never", rec);
        assertEquals(ResultCode.FAIL, rec.await(c -> c[0] == ResultCode.FAIL)[0]);
    }

    @Test
    public void torchStateIsKeptByTheService() throws Exception {
        BiometricsManager m = manager();
        // flashState is private to StandInService; reflection lets the test read the service's
        // torch state.
        Field flash = StandInService.class.getDeclaredField("flashState");
        flash.setAccessible(true);
        // cameraTorchEnable returns true at once, but the service's state changes only after the
        // message is delivered, so the looper runs until the field turns true.
        assertTrue(m.cameraTorchEnable(true));
        ServiceHost.idleUntil(() -> {
            try {
                return flash.getBoolean(host.service);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Records every callback's arguments; close and open callbacks start with their name. */
    static class Rec implements Biometrics.OnFingerprintGrabbedListener, Biometrics.FingerprintReaderStatusListener,
            Biometrics.OnIrisesCapturedListener, Biometrics.OnFingerQualityListener, Biometrics.PreferencesListener {

        final List<Object[]> calls = new CopyOnWriteArrayList<>();

        /**
         * Does not remove; returns the earliest matching call in the order the calls arrived, or
         * null.
         */
        Object[] find(Predicate<Object[]> which) {
            return calls.stream().filter(which).findFirst().orElse(null);
        }

        /** The first call that matches, the main looper run until it came. */
        Object[] await(Predicate<Object[]> which) {
            ServiceHost.idleUntil(() -> find(which) != null);
            Object[] call = find(which);
            // Removes the match, so the same call is not matched again by a later await or find.
            calls.remove(call);
            return call;
        }

        public void onFingerprintGrabbed(ResultCode r, Bitmap b, byte[] iso, String path, String status) {
            calls.add(new Object[]{r, b, iso, path, status});
        }

        public void onCloseFingerprintReader(ResultCode r, CloseReasonCode reason) {
            // Tests compare c[0] == "close" by reference; that holds because string literals are
            // interned.
            calls.add(new Object[]{"close", r, reason});
        }

        public void onOpenFingerprintReader(ResultCode r, String status) {
            calls.add(new Object[]{"open", r, status});
        }

        public void onIrisesCaptured(ResultCode r, Bitmap left, Bitmap right, String leftPath, String rightPath,
                                     String status) {
            calls.add(new Object[]{r, left, right, leftPath, rightPath, status});
        }

        public void onCloseIrisScanner(ResultCode r, CloseReasonCode reason) {
            calls.add(new Object[]{"closeIris", r, reason});
        }

        public void onGetFingerQuality(ResultCode r, int quality) {
            calls.add(new Object[]{r, quality});
        }

        public void onPreferences(ResultCode r, String key, String value) {
            calls.add(new Object[]{r, key, value});
        }

        Biometrics.OnFingerprintGrabbedFullListener full() {
            // Full, raw and WSQ adapters pass their close callbacks to Rec's own, so close calls
            // land in the same list.
            return new Biometrics.OnFingerprintGrabbedFullListener() {
                public void onFingerprintGrabbed(ResultCode r, Bitmap b, Bitmap left, Bitmap right, byte[] iso,
                                                 byte[] isoLeft, byte[] isoRight, String path, String leftPath,
                                                 String rightPath, String status) {
                    calls.add(new Object[]{r, b, left, right, iso, isoLeft, isoRight, path, leftPath, rightPath, status});
                }

                public void onCloseFingerprintReader(ResultCode r, CloseReasonCode reason) {
                    Rec.this.onCloseFingerprintReader(r, reason);
                }
            };
        }

        Biometrics.OnFingerprintGrabbedRawListener raw() {
            return new Biometrics.OnFingerprintGrabbedRawListener() {
                public void onFingerprintGrabbed(ResultCode r, Bitmap b, byte[] iso, String path, byte[] raw,
                                                 String status) {
                    calls.add(new Object[]{r, b, iso, path, raw, status});
                }

                public void onCloseFingerprintReader(ResultCode r, CloseReasonCode reason) {
                    Rec.this.onCloseFingerprintReader(r, reason);
                }
            };
        }

        Biometrics.OnFingerprintGrabbedWSQListener wsq() {
            return new Biometrics.OnFingerprintGrabbedWSQListener() {
                public void onFingerprintGrabbed(ResultCode r, Bitmap b, byte[] iso, String path, String wsqPath,
                                                 String status, int nfiq) {
                    calls.add(new Object[]{r, b, iso, path, wsqPath, status, nfiq});
                }

                public void onCloseFingerprintReader(ResultCode r, CloseReasonCode reason) {
                    Rec.this.onCloseFingerprintReader(r, reason);
                }
            };
        }

        Biometrics.OnMultiFingerprintGrabbedListener multi() {
            // A lambda, so this listener type has a single abstract method and records no close
            // callback.
            return (r, b, bitmaps, path, paths, status) -> calls.add(new Object[]{r, b, bitmaps, path, paths, status});
        }
    }
}
