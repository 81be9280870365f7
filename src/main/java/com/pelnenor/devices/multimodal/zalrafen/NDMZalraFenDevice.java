/*
 * Common base for the module's scanner devices: it holds the device id and the per-capture state
 * (isCapturing, captureEvent, pCaptureParam, captureInfo, messageObj) that NDMZalraFen's capture,
 * handler and cancel code read and write.
 */
package com.pelnenor.devices.multimodal.zalrafen;

import com.zalrafen.biometrics.BiometricsManager;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;

import java.util.EnumSet;

abstract class NDMZalraFenDevice extends NDMDevice {

	protected String id;
	protected String displayName;
	public NObject captureInfo;

	protected volatile boolean isCapturing;

	protected Object captureEvent;

	protected Pointer pCaptureParam = null;

	public Object messageObj;

	public NDMZalraFenDevice() {
		super();
	}

	/**
	 * Only this constructor creates captureEvent, which the capture methods and
	 * cancelBiometricDevice synchronize on.
	 */
	public NDMZalraFenDevice(String id) {
		super();
		captureEvent = new Object();
		this.isCapturing = false;
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public abstract String getDisplayName();
	public abstract EnumSet<NDeviceType> getDeviceType();

	public boolean isCapturing() {
		return this.isCapturing;
	}

	public void free() {
	}

	public NImage grabImage(BiometricsManager sdk) {
		throw new UnsupportedOperationException();
	}
}
