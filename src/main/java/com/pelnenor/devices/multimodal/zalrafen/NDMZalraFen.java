/*
 * Connects a vendor biometrics SDK (BiometricsManager) to the device-manager module framework and
 * exposes its fingerprint scanner and iris scanner as devices. plugInternal starts a HandlerThread
 * whose ApiHandler makes every SDK call (initialize, release, grab, cancel) in the order the
 * messages are posted. SDK listeners write their results into shared volatile fields and then open
 * the ConditionVariable mSig. The capture methods run on the caller's thread: they close mSig,
 * post a grab message, block on mSig, then read mListenerStatus and the stored images.
 * cancelBiometricDevice posts CANCEL and then waits on the device's captureEvent monitor until the
 * capture has returned.
 */
package com.pelnenor.devices.multimodal.zalrafen;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zalrafen.biometrics.Biometrics;
import com.zalrafen.biometrics.BiometricsManager;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NEAttributes;
import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

public class NDMZalraFen extends NDMModuleV1Impl {
	
	protected static final String MODEL_TRIDENT = "Trident";
	/**
	 * Matched as a substring of the SDK product name to pick the fingerprint resolution: 508 for a
	 * match, 500 otherwise.
	 */
	protected static final String MODEL_CREDENCEONE = "Credence One";

	/* Private */
	private static final boolean DEBUG = false;
	
	private static final String TAG = NDMZalraFen.class.getSimpleName();
	private static final String MODULE_NAME = "NDMZalraFen";
	private static final String MODULE_COPYRIGHT_YEARS = "2015-2021";
	private static final int COMPONENT_VERSION_MAJOR = 12;
	private static final int COMPONENT_VERSION_MINOR = 2;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;
	
	private static final String PLUGIN_NAME = "ZalraFen";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Biometric scanner";

	/**
	 * Returned by getDeviceMake for every device handle, whatever its type.
	 */
	private static final String NDM_CREDENCE_MAKE = "ZalraFen";

	private static NDMZalraFen instance;
	
	/**
	 * Creates the singleton lazily under the class lock, so concurrent first calls share one
	 * instance and one module.
	 */
	public static synchronized NModule moduleOf() {
		if (instance == null) {
			instance = new NDMZalraFen();
		}
		return instance.getModule();
	}

	/**
	 * Created on the handler thread by INITIALIZE and set to null by RELEASE; the other code here
	 * uses it only after mApiInitialized is true or from inside an SDK listener.
	 */
	private BiometricsManager mSdkApi;

	/**
	 * Set true only by the SDK's initialization listener and false by RELEASE; volatile because
	 * caller threads read it as well as the handler thread.
	 */
	private volatile boolean mApiInitialized = false;

	/**
	 * One list reused by updateDeviceListInternal: it is cleared and refilled on each call, so
	 * callers must not hold on to its earlier contents.
	 */
	private List<NDMDevice> mDevices;
	
	private NDMZalraFen() {
		super();
	}

	private ApiHandler mHandler;
	/**
	 * Created per plug in plugInternal and joined and dropped in unplugInternal; mHandler posts to
	 * this thread's looper.
	 */
	private HandlerThread apiThread;

	/**
	 * One gate shared by every capture and cancel. A listener or CANCEL opens it; the capturing
	 * thread closes it as it starts, blocks, then closes it so the next capture waits again.
	 */
	private ConditionVariable mSig;

	/**
	 * Written by the SDK listeners on the SDK's callback path and read by the capturing thread
	 * only after mSig opens; each grab message resets the images it fills.
	 */
	private volatile NImage mFPImage;
	private volatile NImage mIrisLeft;
	private volatile NImage mIrisRight;

	/**
	 * Size of the last successful fingerprint, used to build a blank first preview for devices
	 * whose own size is still 0.
	 */
	private volatile int scannerImageWidth;
	private volatile int scannerImageHeight;

	/**
	 * Reset to NONE when a grab starts, then set to OK, CAPTURE_ERROR or CANCELED before mSig is
	 * opened; the capture methods turn it into their returned status.
	 */
	private volatile NBiometricStatus mListenerStatus;

	/**
	 * Serialises all SDK calls on apiThread's looper, so a CANCEL posted after a grab always runs
	 * after that grab has been started.
	 */
	class ApiHandler extends Handler {
		
		/**
		 * GRAB_FINGERPRINT carries the device in msg.obj, and the scan type in device.messageObj;
		 * GRAB_IRIS carries the EyeSelection in msg.obj.
		 */
		private static final int INITIALIZE = 0x01;
		private static final int RELEASE = 0x02;
		private static final int GRAB_FINGERPRINT = 0x03;
		private static final int GRAB_IRIS = 0x04;
		private static final int CANCEL = 0x05;
		
		ApiHandler(Looper looper) {
			super(looper);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
				case INITIALIZE: {
					// The cast relies on plugInternal having checked that the context is an
					// Activity. Initialization finishes asynchronously: mApiInitialized turns true
					// and the device list is rebuilt only when the listener runs, whatever result
					// code it receives.
					mSdkApi = new BiometricsManager((Activity) NCore.getContext());
					try {
						mSdkApi.initializeBiometrics(new Biometrics.OnInitializedListener() {
							@Override
							public void onInitialized(Biometrics.ResultCode result, String method, String message) {
								mApiInitialized = true;
								updateDeviceList();
							}
						});
					} catch (Exception ex) {
					}
					break;
				}
				case RELEASE: {
					// Does nothing when initialization never finished, so mSdkApi is only
					// finalized after it was set up.
					if (mApiInitialized) {
						mSdkApi.finalizeBiometrics(true);
						mSdkApi = null;
						mApiInitialized = false;
					}
					break;
				}
				case GRAB_FINGERPRINT: {
					final NDMZalraFenFScannerDevice device = (NDMZalraFenFScannerDevice) msg.obj;
					final Biometrics.ScanType scanType = (Biometrics.ScanType) device.messageObj;
					// If the SDK is not ready, no grab starts, and mSig is then opened only by a
					// timeout's CANCEL or by cancelBiometricDevice.
					if (mApiInitialized) {
						mListenerStatus = NBiometricStatus.NONE;
						mFPImage = null;

						mSdkApi.grabFingerprint(scanType,
						new Biometrics.OnFingerprintGrabbedFullListener() {
							@Override
							public void onFingerprintGrabbed(Biometrics.ResultCode result, Bitmap bitmap, Bitmap bitmap_finger1, Bitmap bitmap_finger2, byte[] imageData, byte[] imageData_finger1, byte[] imageData_finger2, String imageFilename, String imageFilename_finger1, String imageFilename_finger2, String message) {
								// mSig is opened last, after the image, size, resolution and
								// status are all stored, so the woken capture thread sees them
								// together.
								if (result == Biometrics.ResultCode.OK) {
									mFPImage = NImage.fromBitmap(bitmap);
									scannerImageWidth = mFPImage.getWidth();
									scannerImageHeight = mFPImage.getHeight();
									mListenerStatus = NBiometricStatus.OK;
									if (mSdkApi.getProductName().contains(NDMZalraFen.MODEL_CREDENCEONE)) {
										mFPImage.setVertResolution(508.0f);
										mFPImage.setHorzResolution(508.0f);
									} else {
										mFPImage.setVertResolution(500.0f);
										mFPImage.setHorzResolution(500.0f);	
									}
									mSig.open();
								} else if (result == Biometrics.ResultCode.INTERMEDIATE) {
									if (bitmap != null) {
										float dpi = 0;
										if (mSdkApi.getProductName().contains(NDMZalraFen.MODEL_CREDENCEONE)) {
											dpi = 508f;
										} else {
											dpi = 500f;	
										}
										NImage image = NImage.fromBitmap(bitmap);
										image.setHorzResolution(dpi);
										image.setVertResolution(dpi);
										device.preview.preview(device, device.captureInfo, image, NBiometricStatus.OBJECT_NOT_FOUND, device.pCaptureParam);
									}

								} else if (result == Biometrics.ResultCode.FAIL) {
									// Stops the SDK capture before reporting CAPTURE_ERROR; result
									// codes other than OK, INTERMEDIATE and FAIL change nothing
									// and leave the capture waiting.
									mSdkApi.cancelCapture();
									mListenerStatus = NBiometricStatus.CAPTURE_ERROR;
									mSig.open();
								}
							}

							@Override
							public void onCloseFingerprintReader(Biometrics.ResultCode result, Biometrics.CloseReasonCode closeReason) {
							}});
					}

					break;
				}
				case GRAB_IRIS: {
					final Biometrics.EyeSelection eyeSelection = (Biometrics.EyeSelection) msg.obj;
					// Reset both iris images here.
					mIrisRight = null;
					mIrisLeft = null;
					if (mApiInitialized) {
						mListenerStatus = NBiometricStatus.NONE;
						mSdkApi.captureIrises(eyeSelection,
						new Biometrics.OnIrisesCapturedListener() {
							@Override
							public void onIrisesCaptured(Biometrics.ResultCode resultCode, Bitmap bmLeft, Bitmap bmRight, String pathnameLeft, String pathnameRight, String status) {
								if (resultCode == Biometrics.ResultCode.OK) {
									// The right image is kept unless only the left eye was
									// requested, and vice versa below; each is converted to 8-bit
									// grayscale before it is stored.
									if (eyeSelection != Biometrics.EyeSelection.LEFT_EYE && bmRight != null) {
										mIrisRight = NImage.fromBitmap(bmRight);
										mIrisRight = NImage.fromImage(NPixelFormat.GRAYSCALE_8U, 0, mIrisRight);
									}
									if (eyeSelection != Biometrics.EyeSelection.RIGHT_EYE && bmLeft != null) {
										mIrisLeft = NImage.fromBitmap(bmLeft);
										mIrisLeft = NImage.fromImage(NPixelFormat.GRAYSCALE_8U, 0, mIrisLeft);
									}
									mListenerStatus = NBiometricStatus.OK;
									mSig.open();
								} else if (resultCode == Biometrics.ResultCode.FAIL) {
									mSdkApi.cancelCapture();
									mListenerStatus = NBiometricStatus.CAPTURE_ERROR;
									mSig.open();
								}
							}

							@Override
							public void onCloseIrisScanner(Biometrics.ResultCode resultCode, Biometrics.CloseReasonCode closeReasonCode) {
							}
						}
						);
					}

					break;
				}
				case CANCEL: {
					if (mApiInitialized) {
						// CANCELED is set before cancelCapture, so the capturing thread reads it
						// once mSig opens.
						mListenerStatus = NBiometricStatus.CANCELED;
						mSdkApi.cancelCapture();
					}
					// Opened even when not initialized, so the blocked capture, and the
					// cancelBiometricDevice waiting for it, are always released.
					mSig.open();
					break;
				}
				default: {
					throw new AssertionError("Unrecognised handler message");
				}
			}
		}
	}

	/**
	 * Checks that the context is an Activity and that the API level is at least KITKAT, then
	 * creates a fresh mSig and handler thread. INITIALIZE is the first message on the new queue,
	 * so it runs before any grab posted later.
	 */
	@Override
	protected void plugInternal(String pluginPath) {
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}

		if (!(NCore.getContext() instanceof Activity)) {
			throw new IllegalArgumentException("ZalraFen module requires Activity to be set to NCore.setContext()");
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");
		}
		
		mSig = new ConditionVariable();

		apiThread = new HandlerThread("th");
		apiThread.start();
		mHandler = new ApiHandler(apiThread.getLooper());
		mHandler.sendEmptyMessage(ApiHandler.INITIALIZE);
	}

	@Override
	protected void unplugInternal() {
		if (mApiInitialized) {
			// RELEASE is posted only when initialization finished; quitSafely below still lets it,
			// and any other message already queued, run before the looper stops.
			mHandler.sendEmptyMessage(ApiHandler.RELEASE);
		}
		if (apiThread != null) {
			apiThread.quitSafely();
			// Waits for RELEASE, so that it can't run after a following plug's INITIALIZE.
			try {
				apiThread.join();
			} catch (InterruptedException e) {
			}
			apiThread = null;
		}
	}

	@Override
	protected List<NDMDevice> updateDeviceListInternal() {
		if (mDevices == null) {
			mDevices = new ArrayList<NDMDevice>();
		}

		mDevices.clear();

		// Returns the empty list while the SDK is not ready or reports neither scanner.
		if (!mApiInitialized || !(mSdkApi.hasIrisScanner() || mSdkApi.hasFingerprintScanner())) {
			return mDevices;
		}

		// With no devices known yet, a fresh device is created for each scanner present.
		if (getDevices().isEmpty()) {
			NDMDevice device;
			if (mSdkApi.hasFingerprintScanner()) {
				device = new NDMZalraFenFScannerDevice(mSdkApi.getDeviceID().concat("F"));
				((NDMZalraFenFScannerDevice) device).setDeviceModel(mSdkApi.getProductName());
				mDevices.add(device);
			}
			if (mSdkApi.hasIrisScanner()) {
				device = new NDMZalraFenIrisScannerDevice(mSdkApi.getDeviceID().concat("I"));
				mDevices.add(device);
			}
		}

		// A known device whose id still matches the current SDK id is kept as the same object;
		// otherwise a new device with the current id takes its place in the list.
		for (NDMDevice device : getDevices()) {
			if (device instanceof NDMZalraFenFScannerDevice && mSdkApi.hasFingerprintScanner()) {
				if (((NDMZalraFenDevice)device).getId().equals(mSdkApi.getDeviceID().concat("F"))) {
					mDevices.add(device);
				} else {
					device = new NDMZalraFenFScannerDevice(mSdkApi.getDeviceID().concat("F"));
					((NDMZalraFenFScannerDevice) device).setDeviceModel(mSdkApi.getProductName());
					mDevices.add(device);  
				}
			}
			if (device instanceof NDMZalraFenIrisScannerDevice && mSdkApi.hasIrisScanner()) {
				if (((NDMZalraFenDevice)device).getId().equals(mSdkApi.getDeviceID().concat("I"))) {
					mDevices.add(device);
				} else {
					device = new NDMZalraFenIrisScannerDevice(mSdkApi.getDeviceID().concat("I"));
					mDevices.add(device);
				}
			}
		}
		return mDevices;
	}

	@Override
	public NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType, NFPosition position, NFPosition[] arMissingPositions, boolean automatic, int timeoutMilliseconds, NFAttributes[] objects, NImage[] images, int imagesLength, NDMInterfaceV1.FScannerPreview preview, Pointer pParam) {

		final NDMZalraFenFScannerDevice device = (NDMZalraFenFScannerDevice) NDMDevice.fromHandle(pDevice, NDMZalraFenFScannerDevice.class);

		NImage image = null;
		NBiometricStatus status = NBiometricStatus.OBJECT_NOT_FOUND;
		
		if (automatic) {
			if (device.isCapturing) {
				throw new IllegalStateException("Scanner is already capturing");
			}

			// Dimensions come from the last successful capture; before any capture both are 0, so
			// no blank image is made and the first preview gets a null image.
			if (device.imageWidth == 0) {
				device.imageWidth = this.scannerImageWidth;
			}
			if (device.imageHeight == 0) {
				device.imageHeight = this.scannerImageHeight;
			}

			if (device.imageWidth > 0 && device.imageHeight > 0) {
				// Blank white frame of one byte per pixel with stride equal to the width; a 400 by
				// 500 device gives 200000 bytes, all 0xFF.
				byte[] data = new byte[device.imageWidth * device.imageHeight];
				Arrays.fill(data, (byte)0xFF);
				image = NImage.getWrapper(NPixelFormat.GRAYSCALE_8U,
						device.imageWidth, device.imageHeight, device.imageWidth, NBuffer.fromArray(data), 0, 0, device.imageWidth, device.imageHeight);
			}

			// The status this preview returns is discarded, because the next block sets status to
			// NONE.
			status = preview.preview(device, captureInfo, image, status, pParam);

			// The monitor is held for the whole capture, so cancelBiometricDevice can wait for the
			// capture to finish by entering it.
			synchronized (device.captureEvent) {
				status = NBiometricStatus.NONE;
				captureInfo.setProperty("Fingers.CheckDetectObjectsCleared", false);

				try {
					// Shut before the capture can be cancelled, so that an open left by an earlier
					// capture's late cancel or failure doesn't end this one at once.
					mSig.close();
					// These fields are read by the handler's INTERMEDIATE branch and by
					// cancelBiometricDevice while the grab runs.
					device.isCapturing = true;
					device.pCaptureParam = pParam;
					device.preview = preview;
					device.captureInfo = captureInfo;
					// Plain and other impression types give SINGLE_FINGER and rolled gives
					// ROLL_SINGLE_FINGER; a two-finger position overrides either with TWO_FINGERS.
					Biometrics.ScanType scanType = Biometrics.ScanType.SINGLE_FINGER;
					if (impressionType == NFImpressionType.LIVE_SCAN_PLAIN) {
						scanType = Biometrics.ScanType.SINGLE_FINGER;
					} else if (impressionType == NFImpressionType.LIVE_SCAN_ROLLED) {
						scanType = Biometrics.ScanType.ROLL_SINGLE_FINGER;
					}
					if (position.isTwoFingers()) {
						scanType = Biometrics.ScanType.TWO_FINGERS;
					} 
					device.messageObj = scanType;
					mHandler.obtainMessage(ApiHandler.GRAB_FINGERPRINT, device).sendToTarget();
					// A timeout above 0 bounds the wait: the grab is then cancelled, as by
					// cancelBiometricDevice, and TIMEOUT returned.
					boolean timedOut = timeoutMilliseconds > 0 && !mSig.block(timeoutMilliseconds);
					if (timedOut) {
						mHandler.sendEmptyMessage(ApiHandler.CANCEL);
					}
					// After a timeout this second wait lasts until the posted CANCEL opens mSig;
					// without a timeout it is the only wait. The close afterwards shuts the gate
					// for the next capture.
					mSig.block();
					mSig.close();
					// A timeout takes priority over any listener status set in the meantime.
					if (timedOut) {
						status = NBiometricStatus.TIMEOUT;
					} else if (mListenerStatus == NBiometricStatus.CANCELED) {
						status = NBiometricStatus.CANCELED;
					} else if (mListenerStatus == NBiometricStatus.OK) {
						status = NBiometricStatus.OK;
						image = mFPImage;
					} else if (mListenerStatus == NBiometricStatus.CAPTURE_ERROR) {
						status = NBiometricStatus.CAPTURE_ERROR;
					}
					status = preview.preview(device, captureInfo, image, status, pParam);
				} finally {
					// Runs even when an exception is thrown: only an OK image gets an extra
					// reference before it goes to the caller, and images[0] is null in every other
					// case.
					if (status == NBiometricStatus.OK) {
						NObject.ref(image.getHandle());
					} else {
						image = null;
					}
					images[0] = image;
					device.isCapturing = false;
				}
			}
		} else {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}
		return status;
	}
	
	@Override
	public NBiometricStatus captureIrisScanner(Pointer pDevice, NObject captureInfo, NEPosition position, NEPosition[] arMissingPositions, boolean automatic, int timeoutMilliseconds, NEAttributes[] objects, NImage[] images, int imagesLength, IntByReference pImageCount, NDMInterfaceV1.IrisScannerPreview preview, Pointer pParam) {

		final NDMZalraFenIrisScannerDevice device = (NDMZalraFenIrisScannerDevice) NDMDevice.fromHandle(pDevice, NDMZalraFenIrisScannerDevice.class);

		if (automatic) {
			if (device.isCapturing) {
				throw new IllegalStateException("Scanner is already capturing");
			}
		} else {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}
		
		NBiometricStatus status = NBiometricStatus.NONE;

		synchronized (device.captureEvent) {
			// Closed before the checks below, so a throw from them leaves the gate shut and
			// isCapturing reset by the finally block.
			mSig.close();
			device.isCapturing = true;
			device.pCaptureParam = pParam;
			try {
				
				// One available part selects that eye. Two parts select BOTH_EYES and give right
				// index 0 and left index 1, the order in which the images are stored below. Any
				// other count throws.
				NEPosition[] availablePositions = position.getAvailableParts(arMissingPositions);
				final Biometrics.EyeSelection eyeSelection;
				if (availablePositions.length == 1) {
					switch (availablePositions[0]) {
						case LEFT:
							eyeSelection = Biometrics.EyeSelection.LEFT_EYE;
						break;
						
						case RIGHT:
							eyeSelection = Biometrics.EyeSelection.RIGHT_EYE;
						break;

						default:
							throw new AssertionError("Incorrect position.");
					}
				} else if (availablePositions.length == 2) {
					eyeSelection = Biometrics.EyeSelection.BOTH_EYES;
					for (NEAttributes attr : objects) {
						NEPosition pos = attr.getPosition();
						switch (pos) {
							case LEFT:
								attr.setImageIndex(1);
								break;
							case RIGHT:
								attr.setImageIndex(0);
								break;

							default:
								throw new AssertionError("Incorrect position.");
						}
					}
				} else {
					throw new UnsupportedOperationException();
				}
				// imagesLength must equal the number of eyes requested, 1 or 2.
				if (availablePositions.length != imagesLength) {
					throw new IllegalArgumentException("Invalid length of images");
				}

				mHandler.obtainMessage(ApiHandler.GRAB_IRIS, eyeSelection).sendToTarget();
				boolean timedOut = timeoutMilliseconds > 0 && !mSig.block(timeoutMilliseconds);
				if (timedOut) {
					mHandler.sendEmptyMessage(ApiHandler.CANCEL);
				}
				mSig.block();
				mSig.close();

				if (timedOut) {
					status = NBiometricStatus.TIMEOUT;
					pImageCount.setValue(0);
				} else if (mListenerStatus == NBiometricStatus.CANCELED) {
					status = NBiometricStatus.CANCELED;
					pImageCount.setValue(0);
				} else if (mListenerStatus == NBiometricStatus.OK) {
					status = NBiometricStatus.OK;
					// On OK, an image that the listener did not set leaves images and pImageCount
					// untouched for that selection.
					if (eyeSelection == Biometrics.EyeSelection.LEFT_EYE && mIrisLeft != null) {
						images[0] = mIrisLeft;
						pImageCount.setValue(1);
					}
					if (eyeSelection == Biometrics.EyeSelection.RIGHT_EYE && mIrisRight != null) {
						images[0] = mIrisRight;
						pImageCount.setValue(1);
					}
					if (eyeSelection == Biometrics.EyeSelection.BOTH_EYES && mIrisRight != null && mIrisLeft != null) {
						images[0] = mIrisRight;
						images[1] = mIrisLeft;
						pImageCount.setValue(2);
					}

				} else if (mListenerStatus == NBiometricStatus.CAPTURE_ERROR) {
					status = NBiometricStatus.CAPTURE_ERROR;
				}

				// This preview receives the whole images array and may replace the status.
				status = preview.preview(device, captureInfo, images, status, pParam);
			} finally {
				// Each non-null image returned with OK gets an extra reference for the caller.
				if (status == NBiometricStatus.OK) {
					for (NImage img : images) {
						if (img != null) {
							NObject.ref(img.getHandle());
						}
					}
				}
				device.isCapturing = false;
			}
		}
		return status;
	}

	@Override
	protected String getPluginComponentCategory() {
		return PLUGIN_COMPONENT_CATEGORY;
	}

	@Override
	protected String getPluginName() {
		return PLUGIN_NAME;
	}

	@Override
	protected String getModuleName() {
		return MODULE_NAME;
	}
	
	@Override
	protected String getModuleCopyrightYears() {
		return MODULE_COPYRIGHT_YEARS;
	}

	@Override
	protected int getComponentVersionMajor() {
		return COMPONENT_VERSION_MAJOR;
	}
	
	@Override
	protected int getComponentVersionMinor() {
		return COMPONENT_VERSION_MINOR;
	}
	
	@Override
	protected int getModuleVersionBuild() {
		return MODULE_VERSION_BUILD;
	}
	
	@Override
	protected int getModuleVersionRevision() {
		return MODULE_VERSION_REVISION;
	}


	@Override
	public String getDeviceMake(Pointer pDevice) {
		return NDM_CREDENCE_MAKE;
	}

	@Override
	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		NDMZalraFenDevice device = (NDMZalraFenDevice) NDMDevice.fromHandle(pDevice, NDMZalraFenDevice.class);
		// A cancel applies only to the capture started with the same pParam. This call blocks
		// until the cancelled capture has returned (not on mSig, which that capture closes again).
		if (device.pCaptureParam != null && device.pCaptureParam.equals(pParam) && device.isCapturing()) {
			mHandler.sendEmptyMessage(ApiHandler.CANCEL);
			// Entering the empty block returns only once the capturing thread has left its
			// synchronized section.
			synchronized (device.captureEvent) { }
		}
	}

	@Override
	public NEPosition[] getIrisScannerSupportedPositions(Pointer pDevice) {
		NDMZalraFenIrisScannerDevice scanner = (NDMZalraFenIrisScannerDevice) NDMDevice.fromHandle(pDevice, NDMZalraFenIrisScannerDevice.class);
		return scanner.getSupportedPositions();
	}

	@Override
	public NFPosition[] getFScannerSupportedPositions(Pointer pDevice) {
		NDMZalraFenFScannerDevice scanner = (NDMZalraFenFScannerDevice) NDMDevice.fromHandle(pDevice, NDMZalraFenFScannerDevice.class);
		return scanner.getSupportedPositions();
	}

	@Override
	public NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer pDevice) {
		NDMZalraFenFScannerDevice scanner = (NDMZalraFenFScannerDevice) NDMDevice.fromHandle(pDevice, NDMZalraFenFScannerDevice.class);
		return scanner.getSupportedImpressionTypes();
	}

	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FSCANNER, NDeviceType.IRIS_SCANNER, NDeviceType.CAMERA);
	}

	@Override
	public String getDeviceId(Pointer pDevice) {
		NDMZalraFenDevice device = (NDMZalraFenDevice) NDMDevice.fromHandle(pDevice, NDMZalraFenDevice.class);
		return device.getId();
	}

	@Override
	public String getDeviceDisplayName(Pointer pDevice) {
		NDMZalraFenDevice device = (NDMZalraFenDevice) NDMDevice.fromHandle(pDevice, NDMZalraFenDevice.class);
		return device.getDisplayName();
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		NDMZalraFenDevice device = (NDMZalraFenDevice) NDMDevice.fromHandle(pDevice, NDMZalraFenDevice.class);
		return device.getDeviceType();
	}

	@Override
	protected void free(NDMDevice device) {
		if (device instanceof NDMZalraFenDevice) {
			((NDMZalraFenDevice) device).free();
		} else {
			throw new IllegalArgumentException();
		}
	}
}
