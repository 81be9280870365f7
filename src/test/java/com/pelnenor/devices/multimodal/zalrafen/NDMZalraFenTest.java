/*
 * Drives the NDMZalraFen device module through NDMModuleV1Impl, the adapter the device manager
 * uses, against a ServiceHost whose settings each test can override. Every test calls plug, which
 * sets the NCore context to the host activity, plugs the module and polls until the device list
 * holds the expected count. With both scanners present, device(0) is the fingerprint scanner and
 * device(1) the iris scanner. The capture helpers record every preview image and status in shared
 * lists, so tests can check the whole sequence of callbacks. The @After hook unplugs whatever
 * module is still set, and tests that unplug it themselves clear the field first.
 */
package com.pelnenor.devices.multimodal.zalrafen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NEAttributes;
import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.zalrafen.service.ServiceHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** NDMZalraFen driven as the device manager drives a module, with the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class NDMZalraFenTest {

    /**
     * Gives ServiceHost.with a fresh directory for each test, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private NDMModuleV1Impl module;

    /**
     * Runs after every test, so a failed assertion still leaves no module plugged for the next
     * one.
     */
    @After
    public void unplug() {
        if (module != null) {
            module.unplug();
        }
    }

    /** Sets the context, plugs the module in and waits for the device list to hold count devices. */
    private ServiceHost plug(int count, String... overrides) throws Exception {
        // Each override is passed to the host as written; tests use KEY=value forms such as
        // FINGERPRINT_SCANNER=false.
        ServiceHost host = ServiceHost.with(temp.getRoot(), overrides);
        // plug needs an Activity as context (see plugNeedsAnActivityAsContext), so it must be set
        // before plug is called.
        NCore.setContext(host.activity);
        module = NDMModuleV1Impl.fromModule(NDMZalraFen.moduleOf());
        module.plug("NDMZalraFen");
        // The list fills after plug returns, so it is polled until it holds count devices rather
        // than read once.
        ServiceHost.idleUntil(() -> module.getDevices().size() == count);
        return host;
    }

    /**
     * Handles follow the module's list order: in
     * plugListsTheServiceScannersAndUnplugReleasesTheSdk index 0 is the fingerprint scanner and 1
     * the iris scanner, but with the fingerprint scanner disabled the iris scanner moves to 0.
     */
    private Pointer device(int index) {
        return module.getDevices().get(index).getHandle();
    }

    /**
     * An opaque value passed to every capture and cancel call; no test reads it back.
     */
    private static final Pointer PARAM = new Pointer(7);

    /** Every image and status the previews were shown. */
    private final List<NImage> shown = Collections.synchronizedList(new ArrayList<>());

    /**
     * Filled in step with shown by the finger preview, but the iris preview adds one status per
     * callback and every image it gets, so the two lists can differ in length.
     */
    private final List<NBiometricStatus> statuses = Collections.synchronizedList(new ArrayList<>());

    /**
     * Returns the status it was given, so any difference between the capture result and the
     * recorded statuses comes from the module, not from this callback.
     */
    private final NDMInterfaceV1.FScannerPreview fingerPreview = (device, info, image, status, param) -> {
        shown.add(image);
        statuses.add(status);
        return status;
    };

    /**
     * Captures from device(0) with automatic capture on, a 5000 ms timeout, one fresh NFAttributes
     * and room for one image.
     */
    private NBiometricStatus captureFinger(NFImpressionType type, NFPosition position, NImage[] images) {
        return module.captureFScanner(device(0), new NObject(), type, position, null, true, 5000,
                new NFAttributes[]{new NFAttributes()}, images, 1, fingerPreview, PARAM);
    }

    private NBiometricStatus captureIris(NEPosition position, NEPosition[] missing, NEAttributes[] objects, NImage[] images, IntByReference count) {
        // The image count passed is images.length, so the array size alone decides how many eyes
        // the call has room for.
        return module.captureIrisScanner(device(1), new NObject(), position, missing, true, 5000, objects, images,
                images.length, count, (device, info, all, status, param) -> {
                    shown.addAll(Arrays.asList(all));
                    statuses.add(status);
                    return status;
                }, PARAM);
    }

    /** A sample image's pixels in grey. */
    private static byte[] grey(String sample) {
        // Decodes the sample from stubs/samples, relative to the working directory, and converts
        // it to GRAYSCALE_8U, giving the exact pixel bytes a captured image must match.
        return NImage.fromImage(NPixelFormat.GRAYSCALE_8U, 0,
                NImage.fromBitmap(BitmapFactory.decodeFile("stubs/samples/" + sample))).getPixels();
    }

    @Test
    public void plugListsTheServiceScannersAndUnplugReleasesTheSdk() throws Exception {
        ServiceHost host = plug(2);
        assertEquals("STANDIN0001F", module.getDeviceId(device(0)));
        assertEquals("STANDIN0001I", module.getDeviceId(device(1)));

        module.unplug();
        // Unplugging unbinds the service asynchronously, so the test waits until Robolectric
        // records an unbound connection before checking the list.
        ServiceHost.idleUntil(() -> !shadowOf(host.activity.getApplication()).getUnboundServiceConnections().isEmpty());
        assertTrue(module.getDevices().isEmpty());
        // Refreshing the list after unplug must not bring the devices back.
        module.updateDeviceList();
        assertTrue(module.getDevices().isEmpty());
        // Cleared because the module is already unplugged.
        module = null;
    }

    @Test
    public void onlyTheScannersTheServiceHasAreListed() throws Exception {
        // With the fingerprint scanner turned off in the settings, only one device is expected and
        // the iris scanner takes index 0.
        plug(1, "FINGERPRINT_SCANNER=false");
        assertEquals("STANDIN0001I", module.getDeviceId(device(0)));
    }

    @Test
    public void plugNeedsAnActivityAsContext() throws Exception {
        module = NDMModuleV1Impl.fromModule(NDMZalraFen.moduleOf());
        // A null context makes plug fail with a NullPointerException carrying this exact message.
        NCore.setContext(null);
        NullPointerException none = assertThrows(NullPointerException.class, () -> module.plug(null));
        assertEquals("Android context is not set. Use NCore.setContext()", none.getMessage());
        // An Application rather than an Activity is refused with IllegalArgumentException.
        NCore.setContext(new ServiceHost().activity.getApplication());
        assertThrows(IllegalArgumentException.class, () -> module.plug(null));
        module = null;
    }

    @Test
    public void deviceQueriesAnswerByTheProductModel() throws Exception {
        // Each row is a product name, the expected number of fingerprint positions and the
        // expected number of impression types: 11 and 1 for CredenceOne, 18 and 2 for Trident, and
        // 1 and 1 for any other name.
        Object[][] models = {{NDMZalraFen.MODEL_CREDENCEONE, 11, 1}, {NDMZalraFen.MODEL_TRIDENT, 18, 2}, {"Other", 1, 1}};
        for (Object[] model : models) {
            plug(2, "PRODUCT_NAME=" + model[0]);
            assertEquals("ZalraFen", module.getDeviceMake(device(0)));
            assertEquals("Fingerprint scanner", module.getDeviceDisplayName(device(0)));
            assertEquals("Iris scanner", module.getDeviceDisplayName(device(1)));
            assertEquals(EnumSet.of(NDeviceType.FSCANNER), module.getDeviceType(device(0)));
            assertEquals(EnumSet.of(NDeviceType.IRIS_SCANNER), module.getDeviceType(device(1)));
            assertEquals(model[1], module.getFScannerSupportedPositions(device(0)).length);
            assertEquals(model[2], module.getFScannerSupportedImpressionTypes(device(0)).length);
            assertArrayEquals(NEPosition.values(), module.getIrisScannerSupportedPositions(device(1)));
            // Unplugged at the end of each pass so the next plug starts with a new module; the
            // last module stays set, but unplugged, for the check after the loop.
            module.unplug();
        }
        // Supported types come from the module and are still answered after unplug.
        assertEquals(EnumSet.allOf(NDeviceType.class), module.getSupportedDeviceTypes());
        module = null;
    }

    @Test
    public void fingerprintCaptureShowsEachImageAndReturnsTheLast() throws Exception {
        plug(2);
        NImage[] images = new NImage[1];
        // On the default product the capture ends OK and fills the one slot.
        assertEquals(NBiometricStatus.OK, captureFinger(NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.RIGHT_THUMB, images));
        // The preview is called three times, twice with OBJECT_NOT_FOUND before the final OK.
        assertEquals(List.of(NBiometricStatus.OBJECT_NOT_FOUND, NBiometricStatus.OBJECT_NOT_FOUND, NBiometricStatus.OK), statuses);
        // The preview images differ in width (100 for the second, 200 for the last), and the
        // returned image is the same object as the last one shown.
        assertEquals(100, shown.get(1).getWidth());
        assertEquals(200, shown.get(2).getWidth());
        assertEquals(images[0], shown.get(2));
        // The default product gives 508 dpi in both directions; the Trident test below expects
        // 500.
        assertEquals(508f, images[0].getHorzResolution(), 0);
        assertEquals(508f, images[0].getVertResolution(), 0);
        // The image is converted to grey before comparing, so any pixel format the module returns
        // passes as long as it holds the sample's pixels.
        assertArrayEquals(grey("finger.png"), NImage.fromImage(NPixelFormat.GRAYSCALE_8U, 0, images[0]).getPixels());
    }

    @Test
    public void otherModelsGive500DpiAndTwoFingerPositionsScanTwoFingers() throws Exception {
        // With the product set to Trident, a rolled two-finger capture still succeeds with one
        // image slot.
        ServiceHost host = plug(2, "PRODUCT_NAME=" + NDMZalraFen.MODEL_TRIDENT);
        NImage[] images = new NImage[1];
        assertEquals(NBiometricStatus.OK, captureFinger(NFImpressionType.LIVE_SCAN_ROLLED, NFPosition.LEFT_INDEX_MIDDLE_FINGERS, images));
        assertEquals(500f, images[0].getHorzResolution(), 0);
        // A two-finger position leaves fingerprint_2.png in the service's cache directory.
        assertTrue(new File(host.service.getCacheDir(), "fingerprint_2.png").isFile());
    }

    @Test
    public void failedOrManualCapturesAreRefused() throws Exception {
        // With the finger image set to none.png and a 100 ms wait, the capture cannot produce an
        // image.
        plug(2, "FINGER_IMAGE=none.png", "FINGER_WAIT_MS=100");
        NImage[] images = new NImage[1];
        assertEquals(NBiometricStatus.CAPTURE_ERROR, captureFinger(NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, images));
        // A failed capture leaves the caller's slot untouched.
        assertEquals(null, images[0]);
        // automatic false is refused with UnsupportedOperationException for the fingerprint
        // scanner, even with null attributes passed.
        assertThrows(UnsupportedOperationException.class, () -> module.captureFScanner(device(0), new NObject(),
                NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, null, false, 5000, null, images, 1, fingerPreview, PARAM));
        // The iris scanner refuses manual capture the same way, with a null preview callback.
        assertThrows(UnsupportedOperationException.class, () -> module.captureIrisScanner(device(1), new NObject(),
                NEPosition.LEFT, null, false, 5000, null, images, 1, new IntByReference(), null, PARAM));
    }

    @Test
    public void cancelEndsACaptureWaitingForAFinger() throws Exception {
        // The 20 second wait keeps the capture pending long enough for the test to start a second
        // capture and then cancel.
        plug(2, "FINGER_IMAGE=none.png", "FINGER_WAIT_MS=20000");
        NImage[] images = new NImage[1];
        AtomicReference<NBiometricStatus> result = new AtomicReference<>();
        Thread capture = new Thread(() -> result.set(captureFinger(NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, images)));
        capture.start();
        // The device object is reached through its handle so the test can poll isCapturing.
        NDMZalraFenDevice scanner = (NDMZalraFenDevice) NDMDevice.fromHandle(device(0), NDMZalraFenDevice.class);
        ServiceHost.idleUntil(scanner::isCapturing);
        // While one capture is running, a second capture on the same device throws
        // IllegalStateException instead of queueing.
        assertThrows(IllegalStateException.class, () -> captureFinger(NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, images));

        // Cancel runs on its own thread, so the test does not depend on whether it returns before
        // or after the capture ends.
        Thread cancel = new Thread(() -> module.cancelBiometricDevice(device(0), PARAM));
        cancel.start();
        // Both joins are bounded at 10 seconds, so a hang fails the assertions below instead of
        // stalling the run.
        capture.join(10_000);
        cancel.join(10_000);
        assertEquals(NBiometricStatus.CANCELED, result.get());
        // The cancel call must itself have returned, not only the capture.
        assertFalse(cancel.isAlive());
    }

    @Test
    public void captureWithoutAFingerEndsAtItsTimeout() throws Exception {
        // The device waits up to 20 seconds for a finger, but the call passes a 300 ms timeout, so
        // the timeout decides the result.
        plug(2, "FINGER_IMAGE=none.png", "FINGER_WAIT_MS=20000");
        AtomicReference<NBiometricStatus> result = new AtomicReference<>();
        new Thread(() -> result.set(module.captureFScanner(device(0), new NObject(), NFImpressionType.LIVE_SCAN_PLAIN,
                NFPosition.UNKNOWN, null, true, 300, null, new NImage[1], 1, fingerPreview, PARAM))).start();
        // The device's clock, which the wait reads, moves only when moved.
        ServiceHost.idleUntil(() -> {
            // Each poll moves the shadow clock 20 ms, so 300 ms pass after about 15 polls and the
            // capture returns TIMEOUT.
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            return result.get() != null;
        });
        assertEquals(NBiometricStatus.TIMEOUT, result.get());
    }

    @Test
    public void aCancelAsACaptureEndsLeavesTheNextCaptureWaiting() throws Exception {
        plug(2);
        NImage[] images = new NImage[1];
        // The preview cancels on the final OK callback, so the cancel arrives as the capture
        // completes, and the capture still returns OK.
        assertEquals(NBiometricStatus.OK, module.captureFScanner(device(0), new NObject(), NFImpressionType.LIVE_SCAN_PLAIN,
                NFPosition.UNKNOWN, null, true, 5000, null, images, 1, (device, info, image, status, param) -> {
                    if (status == NBiometricStatus.OK) {
                        module.cancelBiometricDevice(device(0), PARAM);
                    }
                    return status;
                }, PARAM));
        // Gives any late effect of that cancel time to take hold before the next capture starts.
        Thread.sleep(300);
        // The next capture returns OK rather than CANCELED, so a cancel that arrives at the end of
        // one capture does not end the next.
        assertEquals(NBiometricStatus.OK, captureFinger(NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, images));
    }

    @Test
    public void irisCaptureOfBothEyesGivesRightThenLeftInGrey() throws Exception {
        plug(2);
        // The attributes are given left then right, the opposite of the image order the device
        // returns.
        NEAttributes[] objects = {new NEAttributes(NEPosition.LEFT), new NEAttributes(NEPosition.RIGHT)};
        NImage[] images = new NImage[2];
        IntByReference count = new IntByReference();
        // Capturing BOTH fills both slots and sets count to 2.
        assertEquals(NBiometricStatus.OK, captureIris(NEPosition.BOTH, null, objects, images, count));
        assertEquals(2, count.getValue());
        assertEquals(NPixelFormat.GRAYSCALE_8U, images[0].getPixelFormat());
        // images[0] is the right eye and images[1] the left, whatever order the attributes came
        // in.
        assertArrayEquals(grey("right_eye.png"), images[0].getPixels());
        assertArrayEquals(grey("left_eye.png"), images[1].getPixels());
        // Each attribute gets the index of its eye's image: the left attribute gets 1 and the
        // right gets 0.
        assertEquals(1, objects[0].getImageIndex());
        assertEquals(0, objects[1].getImageIndex());
        // The preview received the same images, in the same order, as the returned array.
        assertEquals(Arrays.asList(images), shown);
    }

    @Test
    public void irisCaptureOfOneEyeGivesThatEyeAndAWrongLengthIsRefused() throws Exception {
        plug(2);
        NImage[] images = new NImage[1];
        IntByReference count = new IntByReference();
        // A single eye needs only one slot, and an empty attributes array is accepted.
        assertEquals(NBiometricStatus.OK, captureIris(NEPosition.LEFT, null, new NEAttributes[0], images, count));
        assertArrayEquals(grey("left_eye.png"), images[0].getPixels());
        assertEquals(1, count.getValue());
        // BOTH with LEFT listed as missing captures only the right eye, into slot 0, reusing the
        // same count holder.
        assertEquals(NBiometricStatus.OK, captureIris(NEPosition.BOTH, new NEPosition[]{NEPosition.LEFT}, new NEAttributes[0], images, count));
        assertArrayEquals(grey("right_eye.png"), images[0].getPixels());

        NImage[] tooFew = new NImage[1];
        IntByReference none = new IntByReference();
        // Cleared so the check below sees only callbacks from the refused call.
        statuses.clear();
        // BOTH without a missing eye needs two slots, so a one-slot array is refused with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> captureIris(NEPosition.BOTH, null, new NEAttributes[0], tooFew, none));
        assertEquals(null, tooFew[0]);
        // The refusal comes before any capture: no preview was called and the slot stays null.
        assertTrue(statuses.isEmpty());
    }
}
