// Stand-in for the device-manager SDK, written only from how this project calls it.
package com.pelnenor.devices.impl;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NEAttributes;
import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of a device-manager module. The host plugs it in, keeps its device list and calls the
 * device methods with device handles.
 */
public abstract class NDMModuleV1Impl {

    /** Every module by its description, as the host finds a loaded module. */
    private static final Map<NModule, NDMModuleV1Impl> MODULES = new IdentityHashMap<>();

    private volatile List<NDMDevice> devices = Collections.emptyList();
    private NModule module;

    protected NDMModuleV1Impl() {
    }

    /**
     * Returns the module's description, built on first use.
     */
    public synchronized NModule getModule() {
        if (module == null) {
            String version = getComponentVersionMajor() + "." + getComponentVersionMinor() + "."
                    + getModuleVersionBuild() + "." + getModuleVersionRevision();
            module = new NModule(getModuleName(), version, getModuleCopyrightYears());
            synchronized (MODULES) {
                MODULES.put(module, this);
            }
        }
        return module;
    }

    /**
     * Returns the module that a module's start method (such as moduleOf()) described, as the host
     * finds it when it loads the module.
     *
     * @throws IllegalArgumentException if no module gave that description
     */
    public static NDMModuleV1Impl fromModule(NModule module) {
        synchronized (MODULES) {
            NDMModuleV1Impl impl = MODULES.get(module);
            if (impl == null) {
                throw new IllegalArgumentException("Unknown module: " + module);
            }
            return impl;
        }
    }

    /**
     * Plugs the module in from the given path.
     */
    public void plug(String path) {
        plugInternal(path);
    }

    /**
     * Unplugs the module, then frees its devices and empties its device list.
     */
    public void unplug() {
        unplugInternal();
        synchronized (this) {
            for (NDMDevice device : devices) {
                free(device);
                device.releaseHandle();
            }
            devices = Collections.emptyList();
        }
    }

    /**
     * Replaces the device list with what the module now reports and frees every device that
     * dropped out of it.
     */
    public synchronized void updateDeviceList() {
        List<NDMDevice> reported = updateDeviceListInternal();
        // Copied, since a module may reuse and clear the list it returns.
        List<NDMDevice> next = reported == null
                ? new ArrayList<NDMDevice>() : new ArrayList<NDMDevice>(reported);
        Map<NDMDevice, Boolean> kept = new IdentityHashMap<>();
        for (NDMDevice device : next) {
            kept.put(device, Boolean.TRUE);
        }
        List<NDMDevice> previous = devices;
        devices = Collections.unmodifiableList(next);
        for (NDMDevice device : previous) {
            if (!kept.containsKey(device)) {
                free(device);
                device.releaseHandle();
            }
        }
    }

    /**
     * Returns the devices kept by the last {@link #updateDeviceList()}.
     */
    public List<NDMDevice> getDevices() {
        return devices;
    }

    protected abstract void plugInternal(String pluginPath);

    protected abstract void unplugInternal();

    /**
     * Returns the devices now present.
     */
    protected abstract List<NDMDevice> updateDeviceListInternal();

    /**
     * Releases a device that dropped out of the list.
     */
    protected abstract void free(NDMDevice device);

    protected abstract String getPluginComponentCategory();

    protected abstract String getPluginName();

    protected abstract String getModuleName();

    protected abstract String getModuleCopyrightYears();

    protected abstract int getComponentVersionMajor();

    protected abstract int getComponentVersionMinor();

    protected abstract int getModuleVersionBuild();

    protected abstract int getModuleVersionRevision();

    public abstract EnumSet<NDeviceType> getSupportedDeviceTypes();

    public abstract String getDeviceId(Pointer pDevice);

    public abstract String getDeviceDisplayName(Pointer pDevice);

    public abstract String getDeviceMake(Pointer pDevice);

    public abstract EnumSet<NDeviceType> getDeviceType(Pointer pDevice);

    /**
     * Cancels the capture that was started on the device with the same pParam.
     */
    public abstract void cancelBiometricDevice(Pointer pDevice, Pointer pParam);

    public abstract NFPosition[] getFScannerSupportedPositions(Pointer pDevice);

    public abstract NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer pDevice);

    public abstract NEPosition[] getIrisScannerSupportedPositions(Pointer pDevice);

    /**
     * Captures a fingerprint into images[0].
     */
    public abstract NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo,
            NFImpressionType impressionType, NFPosition position, NFPosition[] arMissingPositions,
            boolean automatic, int timeoutMilliseconds, NFAttributes[] objects, NImage[] images,
            int imagesLength, NDMInterfaceV1.FScannerPreview preview, Pointer pParam);

    /**
     * Captures iris images into images and sets pImageCount to their number.
     */
    public abstract NBiometricStatus captureIrisScanner(Pointer pDevice, NObject captureInfo,
            NEPosition position, NEPosition[] arMissingPositions, boolean automatic,
            int timeoutMilliseconds, NEAttributes[] objects, NImage[] images, int imagesLength,
            IntByReference pImageCount, NDMInterfaceV1.IrisScannerPreview preview, Pointer pParam);
}
