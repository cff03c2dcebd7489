package com.solrator.identityGuard.mobile.crypto.android;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.solrator.identityGuard.mobile.client.crypto.CryptoUtils;

import java.lang.reflect.Method;
import java.math.BigInteger;

public class DeviceInfo {
	//an Android ID value that is treated as unusable.
	private static final byte[] reservedAndroidId = new byte[] { (byte) 0x97, (byte) 0x74, (byte) 0xD5, (byte) 0x6D,
			(byte) 0x68, (byte) 0x2E, (byte) 0x54, (byte) 0x9C };
	private String androidId;
	private String serialNumber;
	private String deviceId;
	private String manufacturer;
	private String model;
	private String product;

	private byte[] androidIdBytes;
	private byte[] serialNumberBytes;
	private byte[] deviceIdBytes;
	private byte[] manufacturerBytes;
	private byte[] modelBytes;
	private byte[] productBytes;

	private byte[] header;
	private byte[] packed;

	/**
	 * Collects the Device information required to put in the key file.
	 * 
	 * @param appContext the context associated with the application.
	 */
	public DeviceInfo(Context appContext) {
		super();
		try {
			// If the hex parse throws, the ID is treated as absent.
			androidId = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (androidId != null) {
				androidIdBytes = CryptoUtils.hexToBytes(androidId);
				if (androidIdBytes.length == 0) {
					androidId = null;
					androidIdBytes = null;
				}
			// An ID that is all zero bytes or equal to the reserved value is treated as absent.
			if(CryptoUtils.isFilledWith(androidIdBytes, (byte) 0x00) || CryptoUtils.matches(androidIdBytes, reservedAndroidId)) {
				androidId = null;
				androidIdBytes = null;
			}
			}
		} catch (Exception ex) {
			// Intentionally ignore
			androidId = null;
			androidIdBytes = null;
		}
		try {
			//Read the serial through the hidden SystemProperties class, used when Build.SERIAL is not usable.
			Class<?> c = Class.forName("android.os.SystemProperties");
		    Method get = c.getMethod("get", String.class);
		    String serial = (String) get.invoke(c, "ro.serialno");
			this.serialNumber = Build.SERIAL;
			if(this.serialNumber == null || this.serialNumber.equalsIgnoreCase("unknown")){
				this.serialNumber = serial;
			}
			if (this.serialNumber != null) {
				serialNumberBytes = serialNumber.getBytes("UTF-8");
				if (serialNumberBytes.length == 0) {
					serialNumberBytes = null;
					serialNumber = null;
				}
			// 0x30 is ASCII '0', so a serial made only of '0' characters counts as absent.
			if(CryptoUtils.isFilledWith(serialNumberBytes, (byte) 0x30)) {
				serialNumberBytes = null;
				serialNumber = null;
			}
			}
		} catch (Exception ex) {
			// Intentionally ignore
			serialNumber = null;
			serialNumberBytes = null;
		}
		try {
			TelephonyManager mgr = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
			// If this throws, for example a SecurityException when the permission is missing, the
			// device ID is treated as absent.
			deviceId = mgr.getDeviceId();
			if (deviceId != null) {
				deviceIdBytes = deviceId.getBytes("UTF-8");
				if (deviceIdBytes.length == 0) {
					deviceIdBytes = null;
					deviceId = null;
				}
			if(CryptoUtils.isFilledWith(deviceIdBytes, (byte) 0x30)){
				deviceIdBytes = null;
				deviceId = null;
			}
			}
		} catch (Exception ex) {
			// Intentionally ignore
			deviceId = null;
			deviceIdBytes = null;
		}
		try {
			this.manufacturer = Build.MANUFACTURER;
			if (this.manufacturer != null) {
				manufacturerBytes = this.manufacturer.getBytes("UTF-8");
				if (manufacturerBytes.length == 0) {
					manufacturerBytes = null;
					manufacturer = null;
				}
			}
		} catch (Exception ex) {
			// Intentionally ignore, shouldn't happen if we are running on Android
			manufacturer = null;
			manufacturerBytes = null;
		}
		try {
			this.model = Build.MODEL;
			if (this.model != null) {
				modelBytes = this.model.getBytes("UTF-8");
				if (modelBytes.length == 0) {
					modelBytes = null;
					model = null;
				}
			}
		} catch (Exception ex) {
			// Intentionally ignore, shouldn't happen if we are running on Android
			model = null;
			modelBytes = null;
		}
		try {
			this.product = Build.PRODUCT;
			if (this.product != null) {
				productBytes = this.product.getBytes("UTF-8");
				if (productBytes.length == 0) {
					productBytes = null;
					product = null;
				}
			}
		} catch (Exception ex) {
			// Intentionally ignore, shouldn't happen if we are running on Android
			product = null;
			productBytes = null;
		}
	}
	

	/**
	 * The Android ID bucket is the mod 4 (0,1,2,3) of the Android ID for determining which bytes are to be used in key generation.
	 * 
	 * @return the bucket so that the correct bytes can be found for the salt in the key file.
	 */
	public int getAndroidIdBucket(){
		// BigInteger.mod always returns 0 to 3. For example, an ID ending in hex "a7" gives 0xa7 =
		// 167, and 167 mod 4 = 3. An absent ID uses 1. The bucket must stay the same across runs,
		// or the salt is read from the wrong offsets.
		return (androidId == null ? BigInteger.ONE : new BigInteger(androidId, 16)).mod(BigInteger.valueOf(4)).intValue();
	}
	
	/**
	 * Stores the header and packs the device information that the header marks as in use.
	 * 
	 * @param dataBuf the header read from the key file or newly built.
	 */
	public void setHeader(byte[] dataBuf) {
		// The packing order is fixed: Android ID, serial, device ID, manufacturer, model, product.
		// Changing it changes every derived key.
		int length = 0;
		// Process usage version 1.
		if (dataBuf[0] !=  1) {
			throw new RuntimeException("Unknown usage version " + dataBuf[0]);
		} else {
			int index;
			boolean androidId = false;
			boolean serial = false;
			boolean telephony = false;
			boolean manufacturer = false;
			boolean model = false;
			boolean product = false;
			
			// A value is included only if the header marks it and it is present now. If a value
			// disappears, the packed bytes shrink.
			if(dataBuf[1] == 1 && this.androidIdBytes != null) {
				androidId = true;
				length += this.androidIdBytes.length;
			}

			if(dataBuf[2] == 1 && this.serialNumberBytes != null) {
				serial = true;
				length += this.serialNumberBytes.length;
			}

			if(dataBuf[3] == 1 && this.deviceIdBytes != null) {
				telephony = true;
				length += this.deviceIdBytes.length;
			}

			if(dataBuf[4] == 1 && this.manufacturerBytes != null) {
				manufacturer = true;
				length += this.manufacturerBytes.length;
			}

			if(dataBuf[5] == 1 && this.modelBytes != null) {
				model = true;
				length += this.modelBytes.length;
			}

			if(dataBuf[6] == 1 && this.productBytes != null) {
				product = true;
				length += this.productBytes.length;
			}
			
			// If nothing qualifies, this is an empty array.
			byte[] packed = new byte[length];
			index = 0;
			
			if(androidId) {
				System.arraycopy(this.androidIdBytes, 0, packed, index, this.androidIdBytes.length);
				index += this.androidIdBytes.length;
			}
			if(serial) {
				System.arraycopy(this.serialNumberBytes, 0, packed, index, this.serialNumberBytes.length);
				index += this.serialNumberBytes.length;
			}
			if(telephony) {
				System.arraycopy(this.deviceIdBytes, 0, packed, index, this.deviceIdBytes.length);
				index += this.deviceIdBytes.length;
			}
			if(manufacturer) {
				System.arraycopy(this.manufacturerBytes, 0, packed, index, this.manufacturerBytes.length);
				index += this.manufacturerBytes.length;
			}
			if(model) {
				System.arraycopy(this.modelBytes, 0, packed, index, this.modelBytes.length);
				index += this.modelBytes.length;
			}
			if(product) {
				System.arraycopy(this.productBytes, 0, packed, index, this.productBytes.length);
				index += this.productBytes.length;
			}
			// The caller's array is stored as is.
			this.header = dataBuf;
			this.packed = packed;
		}
	}
	
	/**
	 * Builds a new header for first time use.
	 */
	public void buildHeader(){
		byte[] header = new byte[16];
		// Usage version 1 is the only value that setHeader and DeviceKeyManager accept.
		header[0] = 1;
		
		if(this.androidIdBytes != null) {
			header[1] = 1; 
		}
		if(this.serialNumberBytes != null) {
			header[2] = 1; 
		}
		if(this.deviceIdBytes != null) {
			header[3] = 1;
		}
		if(this.manufacturerBytes != null) {
			header[4] = 1; 
		}
		if(this.modelBytes != null) {
			header[5] = 1; 
		}
		if(this.productBytes != null) {
			header[6] = 1; 
		}
		
		setHeader( header ); 
	}

	/**
	 * Returns the header bytes which indicate which device values are in use.
	 */
	public byte[] getHeader() {
		return this.header;
	}
	/**
	 * Returns the packed bytes to be used to unwrap in the key manager.
	 * 
	 * @return the bytes to be wrapped during key generation.
	 */
	public byte[] getPacked() {
		return this.packed;
	}	
}
