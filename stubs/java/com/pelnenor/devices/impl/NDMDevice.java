// Stand-in for the device-manager SDK, written only from how this project calls it.
package com.pelnenor.devices.impl;

import com.sun.jna.Pointer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of a module's devices. Each device gets a handle, a counter value wrapped in a
 * {@link Pointer} with no native memory behind it, by which the host names it.
 */
public abstract class NDMDevice {

    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    private static final Map<Long, NDMDevice> DEVICES = new ConcurrentHashMap<>();

    private final Pointer handle;

    protected NDMDevice() {
        long value = NEXT_HANDLE.getAndIncrement();
        handle = new Pointer(value);
        DEVICES.put(value, this);
    }

    /**
     * Returns this device's handle.
     */
    public Pointer getHandle() {
        return handle;
    }

    /**
     * Returns the device with the given handle.
     *
     * @throws IllegalArgumentException if the handle is unknown or its device is not an instance
     *         of deviceClass
     */
    public static NDMDevice fromHandle(Pointer handle, Class<? extends NDMDevice> deviceClass) {
        NDMDevice device = handle == null ? null : DEVICES.get(Pointer.nativeValue(handle));
        if (device == null) {
            throw new IllegalArgumentException("Unknown device handle: " + handle);
        }
        if (!deviceClass.isInstance(device)) {
            throw new IllegalArgumentException("Device " + handle + " is a "
                    + device.getClass().getName() + ", not a " + deviceClass.getName());
        }
        return device;
    }

    /**
     * Forgets the handle once the host has freed the device.
     */
    void releaseHandle() {
        DEVICES.remove(Pointer.nativeValue(handle));
    }
}
