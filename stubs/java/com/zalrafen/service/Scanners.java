/*
 * Part of the stand-in for the biometric service app (see StandInService): the fingerprint scanner and the iris camera.
 */
package com.zalrafen.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import com.zalrafen.constants.ServiceConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

class Scanners {

    /** How often a capture looks for a finger, in milliseconds. */
    private static final int POLL_MS = 50;

    /** The bitrate of a grab's WSQ file, as Templates.compressWsq takes it (0.75 of 0 to 1). */
    private static final int WSQ_BITRATE = 7;

    private final StandInService service;

    /** The fingerprint capture under way; null when none. */
    private Capture capture;

    Scanners(StandInService service) {
        this.service = service;
    }

    /** Answers msg when its code is one of this part's; false otherwise. */
    boolean handle(Message msg) {
        Messenger replyTo = msg.replyTo;
        Bundle data = msg.getData();
        switch (msg.what) {
            case ServiceConstants.GRAB_FINGERPRINT:
            case ServiceConstants.GRAB_FINGERPRINT_SYNC:
                Capture next = new Capture(msg.what, replyTo, data);
                synchronized (this) {
                    cancel();
                    capture = next;
                }
                next.start();
                return true;

            case ServiceConstants.OPEN_FINGERPRINT:
                service.reply(replyTo, msg.what, ServiceConstants.RESULT_OK, 0, null);
                return true;

            case ServiceConstants.CLOSE_FINGERPRINT:
                cancel();
                service.reply(replyTo, msg.what, ServiceConstants.RESULT_OK, ServiceConstants.SYSTEM_NORMAL, null);
                return true;

            case ServiceConstants.CAPTURE_IRISES:
                captureIrises(replyTo, data.getString("EyeSelection", ServiceConstants.BOTH_EYES));
                return true;

            case ServiceConstants.CLOSE_IRIS:
                service.reply(replyTo, msg.what, ServiceConstants.RESULT_OK, ServiceConstants.SYSTEM_NORMAL, null);
                return true;

            case ServiceConstants.GET_FINGER_QUALITY:
                Bitmap bitmap = data.containsKey(ServiceConstants.FP_FILEPATH)
                        ? decode(new File(data.getString(ServiceConstants.FP_FILEPATH)))
                        : data.getParcelable(ServiceConstants.FP_BITMAP);
                Bundle bundle = new Bundle();
                if (bitmap != null) {
                    bundle.putInt(ServiceConstants.FINGER_QUALITY, Templates.quality(bitmap));
                }
                service.reply(replyTo, msg.what,
                        bitmap != null ? ServiceConstants.RESULT_OK : ServiceConstants.RESULT_FAIL, 0, bundle);
                return true;

            default:
                return false;
        }
    }

    /** Stops a capture still waiting; nothing more is sent for it. */
    synchronized void cancel() {
        if (capture != null) {
            capture.interrupt();
            capture = null;
        }
    }

    /** Sends the chosen eyes' images, each also written as a PNG; FAIL when an eye's image is missing. */
    private void captureIrises(Messenger replyTo, String eyes) {
        Bundle bundle = new Bundle();
        String missing = null;
        if (!ServiceConstants.RIGHT_EYE.equals(eyes) && !eye(bundle, "LEFT_EYE_IMAGE",
                ServiceConstants.IRIS_LEFT_BITMAP, ServiceConstants.IRIS_LEFT_FILEPATH, "iris_left.png")) {
            missing = "left";
        }
        if (!ServiceConstants.LEFT_EYE.equals(eyes) && !eye(bundle, "RIGHT_EYE_IMAGE",
                ServiceConstants.IRIS_RIGHT_BITMAP, ServiceConstants.IRIS_RIGHT_FILEPATH, "iris_right.png")) {
            missing = "right";
        }
        bundle.putString(ServiceConstants.IRIS_STATUS, missing == null ? "Capture Success" : "No " + missing + " eye seen");
        service.reply(replyTo, ServiceConstants.CAPTURE_IRISES,
                missing == null ? ServiceConstants.RESULT_OK : ServiceConstants.RESULT_FAIL, 0, bundle);
    }

    private boolean eye(Bundle bundle, String setting, String bitmapKey, String pathKey, String name) {
        Bitmap image = decode(service.settingFile(setting));
        if (image != null) {
            bundle.putParcelable(bitmapKey, image);
            bundle.putString(pathKey, save(image, name).getPath());
        }
        return image != null;
    }

    static Bitmap decode(File file) {
        return file == null || !file.isFile() ? null : BitmapFactory.decodeFile(file.getPath());
    }

    /** Writes image as a PNG in the service's cache folder. */
    private File save(Bitmap image, String name) {
        File file = new File(service.getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file;
    }

    /** A fingerprint capture: waits on its own thread, in real time, for the finger image file. */
    private final class Capture extends Thread {

        private final int what;

        private final Messenger replyTo;

        private final Bundle request;

        Capture(int what, Messenger replyTo, Bundle request) {
            super("StandInCapture");
            this.what = what;
            this.replyTo = replyTo;
            this.request = request;
        }

        @Override
        public void run() {
            try {
                long deadline = System.currentTimeMillis() + Long.parseLong(service.setting("FINGER_WAIT_MS"));
                File file = service.settingFile("FINGER_IMAGE");
                Bitmap image = decode(file);
                if (image == null && !send(ServiceConstants.RESULT_INTERMEDIATE, hint("Place a finger on the scanner"))) {
                    return;
                }
                while (image == null) {
                    if (System.currentTimeMillis() >= deadline) {
                        send(ServiceConstants.RESULT_FAIL, hint("Timeout: no finger on the scanner"));
                        return;
                    }
                    Thread.sleep(POLL_MS);
                    image = decode(file);
                }
                Bundle preview = hint("Finger detected");
                preview.putParcelable(ServiceConstants.FP_BITMAP, Bitmap.createScaledBitmap(image,
                        Math.max(1, image.getWidth() / 2), Math.max(1, image.getHeight() / 2), true));
                if (send(ServiceConstants.RESULT_INTERMEDIATE, preview)) {
                    finish(image);
                }
            } catch (InterruptedException e) {
                // Cancelled.
            } finally {
                synchronized (Scanners.this) {
                    if (capture == this) {
                        capture = null;
                    }
                }
            }
        }

        /** Sends the OK reply (two, the raw image split, for two fingers with ReturnRawImage). */
        private void finish(Bitmap image) {
            String scan = request.getString("ScanType", ServiceConstants.SINGLE_FINGER);
            int fingers = ServiceConstants.TWO_FINGERS.equals(scan) || ServiceConstants.TWO_FINGERS_SPLIT.equals(scan)
                    ? 2 : ServiceConstants.FOUR_FINGERS.equals(scan) ? 4 : 1;
            boolean saveToDisk = request.getBoolean("SaveToDisk");
            String format = request.getString(ServiceConstants.FP_FORMAT, ServiceConstants.ISO_19794_2_2005);

            Bundle bundle = hint("Capture Success");
            bundle.putParcelable(ServiceConstants.FP_BITMAP, image);
            bundle.putByteArray(ServiceConstants.FP_ISO, Templates.fmd(image, format));
            File png = saveToDisk || request.getBoolean("ReturnWsqImage") ? save(image, "fingerprint.png") : null;
            if (saveToDisk) {
                bundle.putString(ServiceConstants.FP_FILEPATH, png.getPath());
            }
            Bitmap[] parts = new Bitmap[fingers];
            if (fingers > 1) {
                String[] paths = new String[fingers];
                for (int i = 0; i < fingers; i++) {
                    int left = image.getWidth() * i / fingers, right = image.getWidth() * (i + 1) / fingers;
                    parts[i] = Bitmap.createBitmap(image, left, 0, right - left, image.getHeight());
                    paths[i] = saveToDisk ? save(parts[i], "fingerprint_" + (i + 1) + ".png").getPath() : null;
                }
                bundle.putParcelableArray(ServiceConstants.FP_BITMAP_ARRAY, parts);
                bundle.putByteArray(ServiceConstants.FP_ISO_FINGER1, Templates.fmd(parts[0], format));
                bundle.putByteArray(ServiceConstants.FP_ISO_FINGER2, Templates.fmd(parts[1], format));
                if (saveToDisk) {
                    bundle.putStringArray(ServiceConstants.FP_FILEPATH_ARRAY, paths);
                }
            }
            if (request.getBoolean("ReturnWsqImage")) {
                bundle.putString(ServiceConstants.WSQ_FILEPATH, Templates.compressWsq(png, WSQ_BITRATE).getPath());
            }
            if (request.getBoolean("ReturnNfiqScore")) {
                bundle.putInt(ServiceConstants.NFIQ_SCORE_DATA, Math.max(1, 5 - Templates.quality(image) / 20));
            }
            if (request.getBoolean("ReturnRawImage")) {
                if (fingers == 2) {
                    Bundle first = hint("Capture Success");
                    first.putString(ServiceConstants.FP_RAW_IMAGE_HINT, ServiceConstants.FP_RAW_IMAGE_1);
                    first.putByteArray(ServiceConstants.FP_RAW_IMAGE, Templates.greyPixels(parts[0]));
                    if (!send(ServiceConstants.RESULT_OK, first)) {
                        return;
                    }
                    bundle.putString(ServiceConstants.FP_RAW_IMAGE_HINT, ServiceConstants.FP_RAW_IMAGE_2);
                    bundle.putByteArray(ServiceConstants.FP_RAW_IMAGE, Templates.greyPixels(parts[1]));
                } else {
                    bundle.putString(ServiceConstants.FP_RAW_IMAGE_HINT, ServiceConstants.FP_RAW_IMAGE);
                    bundle.putByteArray(ServiceConstants.FP_RAW_IMAGE, Templates.greyPixels(image));
                }
            }
            send(ServiceConstants.RESULT_OK, bundle);
        }

        private Bundle hint(String hint) {
            Bundle bundle = new Bundle();
            bundle.putString(ServiceConstants.FP_HINT, hint);
            return bundle;
        }

        /** Sends a reply unless this capture was cancelled; false when it was. */
        private boolean send(int result, Bundle bundle) {
            synchronized (Scanners.this) {
                if (capture != this) {
                    return false;
                }
                service.reply(replyTo, what, result, 0, bundle);
                return true;
            }
        }
    }
}
