/*
 * Describes an iris scanner in the ZalraFen family, reporting its device type, its display name
 * and the left, right and both-eye positions it supports.
 */
package com.pelnenor.devices.multimodal.zalrafen;

import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.devices.NDeviceType;

import java.util.EnumSet;

final class NDMZalraFenIrisScannerDevice extends NDMZalraFenDevice {

	protected final NEPosition[] supportedPositions = new NEPosition[] {NEPosition.LEFT,
		NEPosition.RIGHT,
		NEPosition.BOTH,
	};

	NDMZalraFenIrisScannerDevice(String deviceId) {

        super(deviceId);
	}

	/**
	 * Hands back the same array instance on every call.
	 */
	public NEPosition[] getSupportedPositions() {
		return supportedPositions;
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType() {
		return EnumSet.of(NDeviceType.IRIS_SCANNER);
	}

	@Override
	public String getDisplayName() {
		return "Iris scanner";
	}
}
