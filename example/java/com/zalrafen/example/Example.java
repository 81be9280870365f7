/*
 * Drives the whole stack once on the JVM. It stands up an Activity and binds the service intent to
 * StandInService. It then uses the device-manager module to list devices and capture a fingerprint
 * and both irises. Finally it uses BiometricsManager to initialize, grab a fingerprint and detect
 * a face that a FaceView shows. Each asynchronous request is followed by idleUntil, which pumps
 * the main looper until a flag set in the callback turns true; one AtomicBoolean serves every SDK
 * wait and is cleared before each new request.
 */
package com.zalrafen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.ViewGroup;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NEAttributes;
import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.devices.multimodal.zalrafen.NDMZalraFen;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.zalrafen.biometrics.Biometrics;
import com.zalrafen.biometrics.BiometricsManager;
import com.zalrafen.face.FaceView;
import com.zalrafen.service.StandInService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * Runs the plug-in and the SDK with Robolectric as the Android host and the stand-in biometric
 * service, whose settings (stubs/service.properties) name the sample images the scanners see.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // The Android host: an Activity, and the service registered for the SDK's binding.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = new Intent("com.zalrafen.service.SERVICE").setPackage("com.zalrafen.service");
        // Robolectric hands this binder to any bindService call whose intent matches this action
        // and package, so the SDK reaches StandInService inside the same process.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.zalrafen.service", StandInService.class.getName()),
                Robolectric.setupService(StandInService.class).onBind(intent));

        // The device manager: load the module, plug it in, list its devices, capture, unplug.
        NCore.setContext(activity);
        NDMModuleV1Impl module = NDMModuleV1Impl.fromModule(NDMZalraFen.moduleOf());
        module.plug("NDMZalraFen");
        // Waits until plugging has produced at least one device, failing after 15 seconds if none
        // shows up.
        idleUntil(() -> !module.getDevices().isEmpty());
        for (NDMDevice device : module.getDevices()) {
            Pointer handle = device.getHandle();
            System.out.println("Device " + module.getDeviceId(handle) + ": " + module.getDeviceMake(handle) + " "
                    + module.getDeviceDisplayName(handle) + " " + module.getDeviceType(handle));
        }
        // Assumes the module lists at least two devices, with the fingerprint scanner at index 0
        // and the iris scanner at index 1.
        Pointer finger = module.getDevices().get(0).getHandle();
        Pointer irises = module.getDevices().get(1).getHandle();
        // A one-slot output array that the capture fills; if the slot stays null, describe prints
        // "no image".
        NImage[] fingerImage = new NImage[1];
        NBiometricStatus status = module.captureFScanner(finger, new NObject(), NFImpressionType.LIVE_SCAN_PLAIN,
                NFPosition.RIGHT_INDEX_FINGER, null, true, 10_000, new NFAttributes[]{new NFAttributes()}, fingerImage, 1,
                (device, info, image, state, param) -> {
                    System.out.println("  fingerprint preview: " + state + " " + describe(image));
                    return state;
                }, null);
        System.out.println("Fingerprint capture: " + status + " " + describe(fingerImage[0]));
        // Two slots read back as right then left, the same order as the attributes array; count
        // receives how many images came back.
        NImage[] eyes = new NImage[2];
        IntByReference count = new IntByReference();
        status = module.captureIrisScanner(irises, new NObject(), NEPosition.BOTH, null, true, 10_000,
                new NEAttributes[]{new NEAttributes(NEPosition.RIGHT), new NEAttributes(NEPosition.LEFT)}, eyes, 2, count,
                (device, info, images, state, param) -> {
                    System.out.println("  iris preview: " + state + " " + describe(images[0]) + ", " + describe(images[1]));
                    return state;
                }, null);
        System.out.println("Iris capture: " + status + ", " + count.getValue() + " images: right "
                + describe(eyes[0]) + ", left " + describe(eyes[1]));
        module.unplug();

        // An app using the SDK.
        BiometricsManager sdk = new BiometricsManager(activity);
        AtomicBoolean done = new AtomicBoolean();
        sdk.initializeBiometrics((result, serviceVersion, jarVersion) -> {
            System.out.println("SDK initialized: " + result + ", service " + serviceVersion + " on " + sdk.getProductName());
            done.set(true);
        });
        idleUntil(done::get);
        // Clears the shared flag; without this the next idleUntil would return at once on the
        // stale true.
        done.set(false);
        sdk.grabFingerprint(Biometrics.ScanType.SINGLE_FINGER, new Biometrics.OnFingerprintGrabbedListener() {
            @Override
            public void onFingerprintGrabbed(Biometrics.ResultCode result, Bitmap bitmap, byte[] iso, String path, String hint) {
                System.out.println("grabFingerprint: " + result + " " + hint
                        + (bitmap == null ? "" : ", " + bitmap.getWidth() + "x" + bitmap.getHeight())
                        + (iso == null ? "" : ", " + iso.length + "-byte template, image in " + path));
                // INTERMEDIATE reports, such as previews, leave the flag false, so the wait ends
                // only on the final OK or FAIL.
                done.set(result != Biometrics.ResultCode.INTERMEDIATE);
            }

            // The interface requires this method, but nothing here depends on the close report.
            @Override
            public void onCloseFingerprintReader(Biometrics.ResultCode result, Biometrics.CloseReasonCode reason) {
            }
        });
        idleUntil(done::get);
        done.set(false);
        // A relative path, resolved against the working directory of the test run.
        Bitmap face = BitmapFactory.decodeFile("stubs/samples/face.png");
        FaceView view = new FaceView(activity, null);
        // Gives the view a fixed 480x600 layout, so it has a size to draw into.
        activity.setContentView(view, new ViewGroup.LayoutParams(480, 600));
        view.setBitmap(face);
        sdk.detectFace(face, (result, rect) -> {
            System.out.println("detectFace: " + result + " " + rect);
            if (rect != null) {
                view.setFaceRect((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
            }
            // Tells the view whether a rectangle was found; a null rect leaves the earlier face
            // box unset.
            view.drawFaceData(rect != null);
            done.set(true);
        });
        idleUntil(done::get);
        // Compares the decoded bitmap's size with the drawable the view ended up holding.
        System.out.println("FaceView shows the face " + face.getWidth() + "x" + face.getHeight() + " at "
                + view.getDrawable().getIntrinsicWidth() + "x" + view.getDrawable().getIntrinsicHeight());
        sdk.finalizeBiometrics(false);
    }

    /**
     * For example, a 400x500 image at 500 ppi gives "400x500 <format> at 500 ppi"; a resolution of
     * 0 or below drops the ppi part.
     */
    private static String describe(NImage image) {
        return image == null ? "no image" : image.getWidth() + "x" + image.getHeight() + " " + image.getPixelFormat()
                + (image.getHorzResolution() > 0 ? " at " + image.getHorzResolution() + " ppi" : "");
    }

    /** Runs the main looper, where the SDK's replies arrive, until done holds. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The 15-second cap covers the whole wait and is measured in wall-clock time.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("No answer from the service");
            }
            // Runs every task queued on the main looper, which is where the callbacks that set the
            // flag execute.
            shadowOf(Looper.getMainLooper()).idle();
            // A short pause lets work on other threads post to the looper before the next check.
            Thread.sleep(5);
        }
    }
}
