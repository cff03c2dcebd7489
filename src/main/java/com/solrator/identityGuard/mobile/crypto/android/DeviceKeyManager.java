package com.solrator.identityGuard.mobile.crypto.android;

import android.content.Context;
import android.util.Log;

import com.solrator.identityGuard.mobile.client.crypto.CryptoUtils;
import com.solrator.identityGuard.mobile.client.crypto.HmacSha256;
import com.solrator.identityGuard.mobile.client.crypto.Pbkdf2;

import java.io.FileNotFoundException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class DeviceKeyManager {
	public static final int DERIVED_KEY_LENGTH = 16;
	public static final int KEY_SIZE = DERIVED_KEY_LENGTH * 8;
	private static final byte[] wrappingKey = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00 };

	private static DeviceKeyManager instance = null;
	private static Context appContext;

	private SecretKey primaryKey;
	private SecretKey fallbackKeys[];

	private DeviceKeyManager(int iterations) throws Exception {
		DeviceInfo deviceInfo = new DeviceInfo(appContext);
		int androidIdBucket = deviceInfo.getAndroidIdBucket();

		/*
		 * 1. Check to see if we already have a salt on the device. If we do, we'll load it up.  The
		 * data file holds 5 fields of 16 bytes each.  The first field is a header.  In each of the
		 * following 4 fields, the salt bytes sit at the indexes that depend upon the "Bucket" the
		 * Android ID falls into: for bucket 2, for example, bytes 2, 6, 10 and 14 of each field.
		 * The header consists of 16 1-byte fields with the following usage 
		 * meanings:
		 * index: 0; field value is just an integer: the usage version, which must be 1
		 * index: 1; field value is 1 if the Android ID is in use, 0 if not in use
		 * index: 2; field value is 1 if the serial number is in use, 0 if not in use
		 * index: 3; field value is 1 if the telephony device ID is in use, 0 if not in use
		 * index: 4; field value is 1 if the manufacturer is in use, 0 if not in use
		 * index: 5; field value is 1 if the model is in use, 0 if not in use
		 * index: 6; field value is 1 if the product is in use, 0 if not in use
		 * index: 7-15; unused.
		 */
		SecretKey key = null;
		SecretKey[] fallbackKeys = null;
		try {

			// The file holds a header plus 4 salt rows. A missing file falls through to
			// generation. Any other read or parse failure is logged, and a new salt then
			// overwrites the file, which yields a new key.
			byte[][] data = FileUtils.readDataFromFile(appContext, "key1storage", 5);

			/* 
			 * 2. Load up the header for the salt and device info/usage information.
			 * There is currently only one usage version of 1.
			 */
			byte[] dataBuf = data[0];
			// setHeader repeats this version check, so a new usage version has to be accepted in
			// both places.
			if (dataBuf[0] != 1) {
				throw new Exception("Unknown usage version " + dataBuf[0]);
			}

			/*
			 * 3. We have verified the usage version.
			 * Now we construct the salt by iterating through each 16-byte data field
			 * and pulling out the bytes depending on the Android ID bucket key
			 */
			byte[] salt = new byte[16];
			int i = 0;
			/* Go through each data set, starting with the first one after the header */
			for (int k = 1; k < data.length; k++) {
				/* For each data set, go through appropriately */
				for (int l = androidIdBucket; l < salt.length; l += 4) {
					salt[i++] = data[k][l];
				}
			}

			// Only the values that the stored header marks as in use, and that are still present
			// now, are packed. If one of those values changes or disappears, the input changes and
			// a different key comes out.
			deviceInfo.setHeader(dataBuf);
		    //use the packed device info bytes to wrap one more time. 
			dataBuf = deviceInfo.getPacked();
			// The load path and the create path must pack and wrap in exactly the same way, or a
			// reloaded salt gives a different key than the one first derived.
			dataBuf = CryptoUtils.wrap(wrappingKey, dataBuf);
			//then set the key using the expanded bytes
			key = deriveKey(dataBuf, salt, iterations, DERIVED_KEY_LENGTH);
			
			//and set the primary and fallback key set.
			fallbackKeys = deriveKeys(dataBuf, salt, iterations, DERIVED_KEY_LENGTH);
		} catch (FileNotFoundException ex) {
			/* If the file is not found, swallow it because we will simply generate
			 * a new salt and create the file */
		} catch (Exception ex) {
			/* If something goes wrong while reading the key file, log it for future analysis */
			Log.e(this.getClass().getName(), "Error loading Salt information.", ex);
		}

		/*
		 * 4. We do not have a key. So we'll generate a new one.
		 */
		if (key == null) {
			try {
				
				/*
				 * 5. We need to generate a new salt for the phone
				 * We need 16 bytes for our new salt. We also need 48 bytes to be able to mask our salt
				 */
				SecureRandom sr = new SecureRandom();
				byte[] salt = new byte[16];
				sr.nextBytes(salt);
				byte[] mask = new byte[48];
				sr.nextBytes(mask);
				/*
				 * 6. Now we will put our new salt in the byte array according to where our Android ID says we should.
				 *  Our key file is structured with a number of byte blocks. Each block represents 16 bytes:
				 *  4 salt bytes, always located at (androidIdBucket + (i * 4)), and 12 mask bytes.
				 */
				byte[][] data = new byte[5][];
				int j = 0;
				int k = 0;

				/* Fill the 4 blocks that follow the header */
				for (int i = 1; i < data.length; i++) {
					data[i] = new byte[16];
					/* For each row, we copy in the proper mask values and put our salt in the right spots */
					for (int l = 0; l < 16; l++) {
						// In Java, % keeps the sign of the dividend, so offsets below the bucket
						// give a nonzero result and are skipped. For bucket 2, salt goes to
						// offsets 2, 6, 10 and 14 of each row. Over 4 rows that uses 16 salt bytes
						// and 48 mask bytes.
						if ((l - androidIdBucket) % 4 == 0) {
							data[i][l] = salt[k++];
						} else {
							data[i][l] = mask[j++];
						}
					}
				}

				deviceInfo.buildHeader();
				//use the packed device info bytes to wrap one more time. 
				byte[] dataBuf = deviceInfo.getPacked();
				dataBuf = CryptoUtils.wrap(wrappingKey, dataBuf);
				//then set the key using the expanded bytes
				key = deriveKey(dataBuf, salt, iterations, DERIVED_KEY_LENGTH);
				//and set the primary and fallback key set.
				fallbackKeys = deriveKeys(dataBuf, salt, iterations, DERIVED_KEY_LENGTH);

				// The header records which device values went into the key, so that a later load
				// packs the same ones.
				data[0] = deviceInfo.getHeader();
				/* Finally, write out the data to the key file. */
				FileUtils.writeDataToFile(appContext, "key1storage", data);
				
			} catch (Exception ex) {
				Log.e(this.getClass().getName(), "Error generating new key.", ex);
				// Rethrowing leaves instance null in getInstance, so the next call tries again.
				throw ex;
			}
		}

		this.primaryKey = key;
		this.fallbackKeys = fallbackKeys;
	}

	/**
	 * The platform PBKDF2 receives each byte cast to char, while the bundled one receives the raw
	 * bytes. A length of 16 bytes is passed as 128 bits to PBEKeySpec. Returns null if the key
	 * spec is rejected.
	 */
	private SecretKey deriveKey(byte[] password, byte[] salt, int iterations, int length) {
		char[] chars = new char[password.length];
		for (int i = 0; i < password.length; i++) {
			chars[i] = (char) password[i];
		}

		try {
			SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");

			KeySpec ks = new PBEKeySpec(chars, salt, iterations, length * 8);
			SecretKey tempKey = f.generateSecret(ks);
			return new SecretKeySpec(tempKey.getEncoded(), "AES");
		} catch (NoSuchAlgorithmException e) {
			// The provider lacks PBKDF2WithHmacSHA256, so use the bundled implementation
			Pbkdf2 pbkdf2 = new Pbkdf2();
			pbkdf2.setPrf(new HmacSha256());
			byte[] derivedKey = pbkdf2.kdf(password, salt, iterations, length);
			return new SecretKeySpec(derivedKey, "AES");
		} catch (InvalidKeySpecException e) {
			return null;
		}
	}

	private SecretKey[] getFallbackKeys() {
		return fallbackKeys;
	}

	private SecretKey[] deriveKeys(byte[] password, byte[] salt, int iterations, int length) {
		char[] chars = new char[password.length];
		for (int i = 0; i < password.length; i++) {
			chars[i] = (char) password[i];
		}

		// Slot 1 stays null when the platform lacks the algorithm. getFallbackKey skips null
		// entries.
		SecretKey keys[] = new SecretKey[2];
		try {
			SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");

			KeySpec ks = new PBEKeySpec(chars, salt, iterations, length * 8);
			SecretKey tempKey = f.generateSecret(ks);
			SecretKey key = new SecretKeySpec(tempKey.getEncoded(), "AES");
			keys[0] = key;

			// Now add the fallback of the bundled PBKDF2 with HMAC SHA-256.
			Pbkdf2 pbkdf2 = new Pbkdf2();
			pbkdf2.setPrf(new HmacSha256());
			byte[] derivedKey = pbkdf2.kdf(password, salt, iterations, length);
			key = new SecretKeySpec(derivedKey, "AES");
			keys[1] = key;
		} catch (NoSuchAlgorithmException e) {
			// The provider lacks PBKDF2WithHmacSHA256, so use the bundled implementation
			Pbkdf2 pbkdf2 = new Pbkdf2();
			pbkdf2.setPrf(new HmacSha256());
			byte[] derivedKey = pbkdf2.kdf(password, salt, iterations, length);
			SecretKey key = new SecretKeySpec(derivedKey, "AES");
			keys[0] = key;
		} catch (InvalidKeySpecException e) {
			return null;
		}

		return keys;
	}

	/**
	 * Gets the instance key manager
	 * 
	 * @return an instance of the key manager
	 */
	public synchronized static DeviceKeyManager getInstance() throws Exception {
		if (instance == null) {
			// The iteration count only matters when the key manager is first created. Later calls
			// return the existing instance unchanged.
			instance = new DeviceKeyManager(500);
		}
		return instance;
	}

	/**
	 * Gets the instance key manager with PBKDF2 iteration count
	 * 
	 * @param iteration
	 *            the PBKDF2 iteration count; a value of zero or less uses 500
	 * @return an instance of the key manager
	 */
	public synchronized static DeviceKeyManager getInstance(int iteration) throws Exception {
		if (instance == null) {
			if (iteration <= 0) {
				iteration = 500;
			}
			instance = new DeviceKeyManager(iteration);
		}
		return instance;
	}

	/**
	 * setups or changes app context to the passed in context
	 * 
	 * @param context
	 *            the application context
	 */
	public static void init(Context context) {
		// Must be called before the first getInstance, because the constructor reads appContext.
		appContext = context;
	}

	/**
	 * Deletes the key file and sets the instance to null.
	 */
	public static void reinit() {
		appContext.deleteFile("key1storage");
		// The next getInstance generates a new salt, so its keys no longer match keys handed out
		// before.
		instance = null;
	}

	/**
	 * Gets a derived key that differs from the primary key.
	 * 
	 * @return the fallback key, or null if there is none.
	 */
	public SecretKey getFallbackKey() {
		SecretKey[] fallbackKeys = getFallbackKeys();
		// Returns the first non-null key whose encoded bytes differ from the primary key. Returns
		// null when both derivations produced the same bytes.
		for (SecretKey key : fallbackKeys) {
			if (getKey() != null && key != null && !Arrays.equals(key.getEncoded(), getKey().getEncoded())) {
				return key;
			}
		}

		return null;
	}

	/**
	 * Gets the AES key to be used in encrypting and decrypting
	 * 
	 * @return the AES key
	 */
	public SecretKey getKey() {
		return primaryKey;
	}

}
