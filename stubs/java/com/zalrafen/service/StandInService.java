/*
 * Stand-in for the biometric service app (package com.zalrafen.service), which drives the
 * device's scanners and readers and can't be had here. It answers BiometricsManager's Messenger
 * protocol from its settings file (stubs/service.properties, or the file the system property
 * zalrafen.service.settings names) and from the image files that file points at.
 */
package com.zalrafen.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import com.zalrafen.constants.ServiceConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class StandInService extends Service {

    /** System property naming a user's own settings file. */
    public static final String SETTINGS_PROPERTY = "zalrafen.service.settings";

    private static final String DEFAULT_SETTINGS = "stubs/service.properties";

    private final Properties settings = new Properties();

    private File settingsDir;

    private HandlerThread thread;

    private Messenger messenger;

    /** The messenger of the client's main thread; the service's own events go there. */
    private Messenger client;

    /** The last FLASH_STATE a client sent. */
    volatile boolean flashState;

    final Scanners scanners = new Scanners(this);

    final Templates templates = new Templates(this);

    final Readers readers = new Readers(this);

    final Database database = new Database(this);

    private final BroadcastReceiver deviceEvents = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean screenOff = Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
            scanners.cancel();
            if (client != null) {
                send(client, Message.obtain(null, screenOff ? ServiceConstants.SCREEN_OFF : ServiceConstants.SYSTEM_OFF));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        File file = new File(System.getProperty(SETTINGS_PROPERTY, DEFAULT_SETTINGS));
        settingsDir = file.getAbsoluteFile().getParentFile();
        try (InputStream in = new FileInputStream(file)) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Can't read settings " + file, e);
        }
        thread = new HandlerThread("StandInService");
        thread.start();
        messenger = new Messenger(new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handle(msg);
            }
        });
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(deviceEvents, filter, Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(deviceEvents);
        scanners.cancel();
        thread.quitSafely();
        super.onDestroy();
    }

    /**
     * A binder that hands every call to the messenger's own binder through a Parcel, so a client
     * in this process gets its messages parceled as it would across processes.
     */
    @Override
    public IBinder onBind(Intent intent) {
        final IBinder target = messenger.getBinder();
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return target.transact(code, data, reply, flags);
            }
        };
    }

    private void handle(Message msg) {
        Messenger replyTo = msg.replyTo;
        Bundle data = msg.getData();
        if (!isSync(msg.what)) {
            client = replyTo;
        }
        switch (msg.what) {
            case ServiceConstants.GET_CONFIGURATION:
                reply(replyTo, msg.what, ServiceConstants.RESULT_OK, 0, configuration());
                break;

            case ServiceConstants.SET_PREFERENCES:
            case ServiceConstants.GET_PREFERENCES:
                preferences(msg.what, replyTo, data);
                break;

            case ServiceConstants.CAMERA_FLASH_CONTROL:
                flashState = data.getBoolean(ServiceConstants.FLASH_STATE);
                break;

            case ServiceConstants.CANCEL_CAPTURE:
                scanners.cancel();
                break;

            default:
                if (!scanners.handle(msg) && !templates.handle(msg) && !readers.handle(msg)) {
                    database.handle(msg);
                }
                break;
        }
    }

    /** Sync requests carry a worker's messenger, not the client's main one. */
    private static boolean isSync(int what) {
        return what == ServiceConstants.CARD_SYNC_COMMAND
                || (what >= ServiceConstants.GRAB_FINGERPRINT_SYNC && what <= ServiceConstants.CARD_DISCONNECT_SYNC)
                || (what >= ServiceConstants.COMPARE_FMD_SYNC && what <= ServiceConstants.CONVERT_FMD_SYNC)
                || (what >= ServiceConstants.DETECT_SYNC && what <= ServiceConstants.COMPARE_SYNC);
    }

    private Bundle configuration() {
        Bundle bundle = new Bundle();
        for (String key : new String[]{ServiceConstants.VERSION_NAME, ServiceConstants.DEVICE_ID,
                ServiceConstants.PRODUCT_NAME, ServiceConstants.DEVICE_FAMILY, ServiceConstants.DEVICE_TYPE,
                ServiceConstants.FINGERPRINT_SCANNER_TYPE}) {
            bundle.putString(key, setting(key));
        }
        bundle.putInt(ServiceConstants.VERSION_CODE, Integer.parseInt(setting(ServiceConstants.VERSION_CODE)));
        for (String key : new String[]{ServiceConstants.CARD_READER, ServiceConstants.FINGERPRINT_SCANNER,
                ServiceConstants.FACE_CAMERA, ServiceConstants.USB_CAMERA, ServiceConstants.USB_FILE_ACCESS,
                ServiceConstants.IRIS_SCANNER, ServiceConstants.NFC_CARD, ServiceConstants.MRZ_READER,
                ServiceConstants.FMD_MATCHER}) {
            bundle.putBoolean(key, Boolean.parseBoolean(setting(key)));
        }
        return bundle;
    }

    /** Stores a set value in the service's SharedPreferences; a get of a key never set fails. */
    private void preferences(int what, Messenger replyTo, Bundle data) {
        SharedPreferences preferences = getSharedPreferences("preferences", MODE_PRIVATE);
        String key = data.getString(ServiceConstants.PREFERENCES_KEY);
        String value = data.getString(ServiceConstants.PREFERENCES_VALUE);
        if (what == ServiceConstants.SET_PREFERENCES) {
            preferences.edit().putString(key, value).commit();
        } else {
            value = preferences.getString(key, null);
        }
        Bundle bundle = new Bundle();
        bundle.putString(ServiceConstants.PREFERENCES_KEY, key);
        bundle.putString(ServiceConstants.PREFERENCES_VALUE, value);
        reply(replyTo, what, value != null ? ServiceConstants.RESULT_OK : ServiceConstants.RESULT_FAIL, 0, bundle);
    }

    /** A setting's value, null when the settings file lacks it. */
    String setting(String key) {
        return settings.getProperty(key);
    }

    /** The file a path setting names, relative to the settings file's folder. */
    File settingFile(String key) {
        String path = setting(key);
        if (path == null) {
            return null;
        }
        File file = new File(path);
        return file.isAbsolute() ? file : new File(settingsDir, path);
    }

    /** Sends a reply: the result in arg1, a close reason in arg2. */
    void reply(Messenger replyTo, int what, int result, int reason, Bundle data) {
        Message message = Message.obtain(null, what, result, reason);
        if (data != null) {
            message.setData(data);
        }
        send(replyTo, message);
    }

    private void send(Messenger replyTo, Message message) {
        if (replyTo == null) {
            return;
        }
        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
