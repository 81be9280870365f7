/*
 * Describes a fingerprint scanner in the ZalraFen device family. It reports its device type and
 * display name, and works out which impression types and finger positions it supports from a model
 * string. setDeviceModel must be called before either capability query, since both call contains
 * on the model. The public preview and image fields hold per-device capture settings, with width
 * and height starting at zero.
 */
package com.pelnenor.devices.multimodal.zalrafen;

import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMInterfaceV1;

import java.util.EnumSet;

final class NDMZalraFenFScannerDevice extends NDMZalraFenDevice {

	public NDMInterfaceV1.FScannerPreview preview;
	public int imageWidth = 0;
	public int imageHeight = 0;
	public int imageDPI;

	/**
	 * Matched by substring, so any model string containing a known model name selects that model's
	 * capabilities; it is null until set.
	 */
	private String deviceModel;

	NDMZalraFenFScannerDevice(String deviceId) {
		super(deviceId);
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	@Override
	public String getDisplayName() {
		return "Fingerprint scanner";
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType() {
		return EnumSet.of(NDeviceType.FSCANNER);
	}

	/**
	 * Models containing Trident report plain and rolled live scans, while every other model,
	 * CredenceOne included, reports plain only; a new array is built on each call.
	 */
	public NFImpressionType[] getSupportedImpressionTypes() {
		if (deviceModel.contains(NDMZalraFen.MODEL_TRIDENT)) {
			return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN, NFImpressionType.LIVE_SCAN_ROLLED };
		} else if (deviceModel.contains(NDMZalraFen.MODEL_CREDENCEONE)) {
			return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN };
		} else {
			return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN };
		}
	}

	public NFPosition[] getSupportedPositions() {
		NFPosition[] positions;

		// Trident is tested before CredenceOne, so a model string containing both names gets the
		// Trident list of 18 positions, which includes the six adjacent two-finger pairs and an
		// unknown two-finger entry.
		if (deviceModel.contains(NDMZalraFen.MODEL_TRIDENT)) {
			positions = new NFPosition[] {
					NFPosition.LEFT_THUMB,
					NFPosition.LEFT_INDEX_FINGER,
					NFPosition.LEFT_MIDDLE_FINGER,
					NFPosition.LEFT_RING_FINGER,
					NFPosition.LEFT_LITTLE_FINGER,
					NFPosition.RIGHT_THUMB,
					NFPosition.RIGHT_INDEX_FINGER,
					NFPosition.RIGHT_MIDDLE_FINGER,
					NFPosition.RIGHT_RING_FINGER,
					NFPosition.RIGHT_LITTLE_FINGER,
					NFPosition.LEFT_INDEX_MIDDLE_FINGERS,
					NFPosition.LEFT_MIDDLE_RING_FINGERS,
					NFPosition.LEFT_RING_LITTLE_FINGERS,
					NFPosition.RIGHT_INDEX_MIDDLE_FINGERS,
					NFPosition.RIGHT_MIDDLE_RING_FINGERS,
					NFPosition.RIGHT_RING_LITTLE_FINGERS,
					NFPosition.UNKNOWN_TWO_FINGERS,
					NFPosition.UNKNOWN
			};
		} else if (deviceModel.contains(NDMZalraFen.MODEL_CREDENCEONE)) {
			positions = new NFPosition[] {
					NFPosition.LEFT_THUMB,
					NFPosition.LEFT_INDEX_FINGER,
					NFPosition.LEFT_MIDDLE_FINGER,
					NFPosition.LEFT_RING_FINGER,
					NFPosition.LEFT_LITTLE_FINGER,
					NFPosition.RIGHT_THUMB,
					NFPosition.RIGHT_INDEX_FINGER,
					NFPosition.RIGHT_MIDDLE_FINGER,
					NFPosition.RIGHT_RING_FINGER,
					NFPosition.RIGHT_LITTLE_FINGER,
					NFPosition.UNKNOWN
			};
		} else {
			// Unrecognised models fall back to the single UNKNOWN position.
			positions = new NFPosition[] { NFPosition.UNKNOWN };
		}

		return positions;
	}
}
