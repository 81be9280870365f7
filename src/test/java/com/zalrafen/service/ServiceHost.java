/*
 * Builds a Robolectric host for tests: a set-up Activity, a created StandInService, and a binding
 * registration so that the SDK's bind intent for this action and package reaches that service's
 * binder. initialized yields a BiometricsManager that has finished setting up, and idleUntil
 * drives the main looper, which delivers the asynchronous replies, until a condition holds. with
 * writes a settings file and publishes its path in a system property only while the constructor
 * creates the service.
 */
package com.zalrafen.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.zalrafen.biometrics.Biometrics;
import com.zalrafen.biometrics.BiometricsManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part for tests: an Activity, and the stand-in service's binder registered for
 * the SDK's binding intent.
 */
public final class ServiceHost {

    /**
     * setup takes the activity through its lifecycle to the resumed state, so it can serve as the
     * manager's context.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * create runs only onCreate; controller stays public so a test can destroy the service later.
     */
    public final ServiceController<StandInService> controller = Robolectric.buildService(StandInService.class).create();

    public final StandInService service = controller.get();

    public ServiceHost() {
        Intent intent = new Intent("com.zalrafen.service.SERVICE").setPackage("com.zalrafen.service");
        // The shadow application hands this binder to a bindService call whose intent matches this
        // one, so the action and package must be the ones the SDK sends.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.zalrafen.service", StandInService.class.getName()), service.onBind(intent));
    }

    /**
     * A host whose stand-in reads a user's own settings file, written in folder:
     * stubs/service.properties, its file paths made absolute, with each change made ("KEY=VALUE"
     * sets a key, "KEY" removes it). A relative path set by a change is taken from folder.
     */
    public static ServiceHost with(File folder, String... changes) throws IOException {
        Properties settings = new Properties();
        // Read relative to the working directory; a missing file throws IOException to the caller.
        try (InputStream in = new FileInputStream("stubs/service.properties")) {
            settings.load(in);
        }
        for (String key : settings.stringPropertyNames()) {
            // Each value is tried as a path under stubs, and only values naming an existing file
            // are replaced by the absolute path; others are kept as they are.
            File file = new File("stubs", settings.getProperty(key));
            if (file.isFile()) {
                settings.setProperty(key, file.getAbsolutePath());
            }
        }
        for (String change : changes) {
            // The limit of 2 keeps any further '=' in the value, e.g. "A=b=c" sets A to "b=c".
            String[] pair = change.split("=", 2);
            if (pair.length == 2) {
                settings.setProperty(pair[0], pair[1]);
            } else {
                settings.remove(pair[0]);
            }
        }
        File file = new File(folder, "settings.properties");
        try (OutputStream out = new FileOutputStream(file)) {
            settings.store(out, null);
        }
        // Set just before the constructor creates the service and cleared in finally, even if
        // construction throws, so hosts built later do not pick up this file.
        System.setProperty(StandInService.SETTINGS_PROPERTY, file.getPath());
        try {
            return new ServiceHost();
        } finally {
            System.clearProperty(StandInService.SETTINGS_PROPERTY);
        }
    }

    /** A BiometricsManager initialized against the stand-in, its onInitialized seen. */
    public BiometricsManager initialized() {
        BiometricsManager manager = new BiometricsManager(activity);
        AtomicReference<Biometrics.ResultCode> result = new AtomicReference<>();
        // Only the result code is recorded, and any code counts as seen, so the manager is
        // returned whether initialization succeeded or failed.
        manager.initializeBiometrics((code, version, jarVersion) -> result.set(code));
        idleUntil(() -> result.get() != null);
        return manager;
    }

    /** Runs the main looper until done holds; fails after ten seconds. */
    public static void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for the service");
            }
            // idle runs the tasks queued on the main looper, which is where the callbacks are
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives work on other threads time to post replies before the next
                // check.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
