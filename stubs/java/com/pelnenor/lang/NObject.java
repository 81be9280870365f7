// Stand-in for the device-manager SDK, written only from how this project calls it.
package com.pelnenor.lang;

import com.sun.jna.Pointer;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Base object with a handle, a reference count and named properties.
 * <p>
 * A handle is a counter value wrapped in a {@link Pointer}; no native memory is behind it. A new
 * object has a count of 1, owned by whoever holds the Java object. {@link #ref} adds a count that
 * keeps the object reachable from its handle until {@link #unref} takes it back; when the count
 * reaches 0 the handle is no longer known.
 */
public class NObject {

    private static final Object LOCK = new Object();
    private static long nextHandle = 1;
    /** Every live object by handle value; weak, so that an unreferenced object can be collected. */
    private static final Map<Long, Entry> OBJECTS = new HashMap<>();
    /** Objects with a count above 1, held so that their handle stays valid. */
    private static final Map<Long, NObject> HELD = new HashMap<>();
    private static final ReferenceQueue<NObject> COLLECTED = new ReferenceQueue<>();

    private final Pointer handle;
    private int refCount = 1;
    private final Map<String, Object> properties = new HashMap<>();

    public NObject() {
        synchronized (LOCK) {
            purgeCollected();
            long value = nextHandle++;
            handle = new Pointer(value);
            OBJECTS.put(value, new Entry(this, value));
        }
    }

    /**
     * Returns this object's handle.
     */
    public Pointer getHandle() {
        return handle;
    }

    /**
     * Adds a reference to the object with the given handle.
     *
     * @throws IllegalArgumentException if the handle is unknown
     */
    public static void ref(Pointer handle) {
        synchronized (LOCK) {
            NObject object = find(handle);
            object.refCount++;
            HELD.put(Pointer.nativeValue(handle), object);
        }
    }

    /**
     * Removes a reference from the object with the given handle; at 0 the handle is released.
     *
     * @throws IllegalArgumentException if the handle is unknown
     */
    public static void unref(Pointer handle) {
        synchronized (LOCK) {
            NObject object = find(handle);
            long value = Pointer.nativeValue(handle);
            object.refCount--;
            if (object.refCount <= 1) {
                HELD.remove(value);
            }
            if (object.refCount == 0) {
                OBJECTS.remove(value);
            }
        }
    }

    /**
     * Sets a named property; a null value removes it.
     */
    public void setProperty(String name, Object value) {
        synchronized (properties) {
            if (value == null) {
                properties.remove(name);
            } else {
                properties.put(name, value);
            }
        }
    }

    /**
     * Returns a named property, or null if it is not set.
     */
    public Object getProperty(String name) {
        synchronized (properties) {
            return properties.get(name);
        }
    }

    private static NObject find(Pointer handle) {
        Entry entry = handle == null ? null : OBJECTS.get(Pointer.nativeValue(handle));
        NObject object = entry == null ? null : entry.get();
        if (object == null) {
            throw new IllegalArgumentException("Unknown object handle: " + handle);
        }
        return object;
    }

    private static void purgeCollected() {
        Entry entry;
        while ((entry = (Entry) COLLECTED.poll()) != null) {
            OBJECTS.remove(entry.value, entry);
        }
    }

    private static final class Entry extends WeakReference<NObject> {
        final long value;

        Entry(NObject object, long value) {
            super(object, COLLECTED);
            this.value = value;
        }
    }
}
