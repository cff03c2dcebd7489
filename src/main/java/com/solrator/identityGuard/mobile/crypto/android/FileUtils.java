/*
 * Reads and writes files in the app's private storage in three formats: UTF-8 text, optionally
 * AES/CBC encrypted with a raw 16-byte IV in front; JSON and arrays of byte blocks built on that
 * text; and Java-serialized objects, optionally encrypted, with the IV and the ciphertext stored
 * as two serialized byte arrays. Each reader expects exactly the layout its matching writer
 * produces, and encrypted files need the same key on both sides. All methods are static and share
 * no state.
 */
package com.solrator.identityGuard.mobile.crypto.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.solrator.identityGuard.mobile.client.crypto.CryptoUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileUtils {
	public static boolean deleteFile(Context context, String filename) {
		return context.deleteFile(filename);
	}

	/**
	 * Checks the product name first, then returns true as soon as any network reports both
	 * available and connected; an empty network list gives false.
	 */
	public static boolean hasNetworkAccess(Context context) {
		if ("sdk".equals(Build.PRODUCT)) {
			// Always report network access in the emulator.
			return true;
		}
		
		// For mobile device, test for network connectivity
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
		for (int i = 0; i < networkInfo.length; i++) {
			if (networkInfo[i].isAvailable() && networkInfo[i].isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reverses writeDataToFile by reading the file as plain text and requiring exactly
	 * expectedCount entries; for example, expectedCount 5 with only 4 strings in the file throws
	 * with the count 4 in the message.
	 */
	public static byte[][] readDataFromFile(Context context, String filename, int expectedCount)
			throws Exception {
		JSONArray strings = readJSONArrayFromFile(context, filename, null);
		if (strings.length() != expectedCount) {
			throw new Exception("Invalid number of data items in file " + strings.length());
		}
		byte[][] data = new byte[expectedCount][];
		for (int i = 0; i < data.length; i++) {
			// Each string is decoded separately and keeps its position, so entry i in the file
			// becomes data[i].
			data[i] = CryptoUtils.decode(strings.getString(i));
		}
		return data;
	}

	/**
	 * Parses the whole file content at once; read and parse errors pass to the caller unchanged.
	 */
	public static JSONArray readJSONArrayFromFile(Context context, String filename, SecretKey key) throws Exception {
		String s = readStringFromFile(context, filename, key);
		return new JSONArray(s);
	}

	public static JSONObject readJSONObjectFromFile(Context context, String filename, SecretKey key) throws Exception {
		String s = readStringFromFile(context, filename, key);
		return new JSONObject(s);
	}

	/**
	 * Closing the ObjectInputStream also closes the file stream, so the file stream is closed
	 * directly only when building the object stream failed.
	 */
	public static Object readObjectFromFile(Context context, String filename) throws FileNotFoundException,
			StreamCorruptedException, IOException, ClassNotFoundException {
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(filename);
			ois = new ObjectInputStream(fis);
			return ois.readObject();
		} finally {
			if (ois != null) {
				ois.close();
			} else if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * Expects the layout written by the keyed writeObjectToFile: first a serialized IV array, then
	 * a serialized ciphertext array whose plaintext is itself a serialized object.
	 */
	public static Object readObjectFromFile(Context context, String filename, SecretKey key)
			throws FileNotFoundException, StreamCorruptedException, IOException, ClassNotFoundException {
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		try {
			fis = context.openFileInput(filename);
			ois = new ObjectInputStream(fis);

			byte[] iv = (byte[]) ois.readObject();
			Cipher cipher = null;
			try {
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			} catch (NoSuchAlgorithmException ex) {
				throw new RuntimeException("AES/CBC/PKCS5Padding cipher algorithm not supported");
			} catch (NoSuchPaddingException ex) {
				throw new RuntimeException("AES/CBC/PKCS5Padding cipher padding not supported");
			}
			try {
				// An IV that is not 16 bytes long is rejected here and rethrown as a
				// RuntimeException.
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			} catch (InvalidKeyException ex) {
				throw new RuntimeException("Cipher key not supported: " + ex.toString());
			} catch (InvalidAlgorithmParameterException ex) {
				throw new RuntimeException("IV parameter for cipher not supported: " + ex.toString());
			}
			byte[] data = (byte[]) ois.readObject();

			try {
				// The whole ciphertext is decrypted in one call; a padding mismatch, such as one
				// caused by a different key, is rethrown as a RuntimeException.
				data = cipher.doFinal(data);
			} catch (BadPaddingException ex) {
				throw new RuntimeException("Cipher padding not supported: " + ex.toString());
			} catch (IllegalBlockSizeException ex) {
				throw new RuntimeException("Cipher block size not supported: " + ex.toString());
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			return new ObjectInputStream(bais).readObject();
		} finally {
			if (ois != null) {
				ois.close();
			} else if (fis != null) {
				fis.close();
			}
		}
	}
	/**
	 * Behaves the same as readJSONArrayFromFile.
	 */
	public static JSONArray readOrgJSONArrayFromFile(Context context, String filename, SecretKey key) throws Exception {
		String s = readStringFromFile(context, filename, key);
		return new JSONArray(s);
	}

	public static JSONObject readOrgJSONObjectFromFile(Context context, String filename, SecretKey key) throws Exception {
		String s = readStringFromFile(context, filename, key);
		return new JSONObject(s);
	}
	
	/**
	 * Returns the whole file as UTF-8 text; with a key, the first 16 raw bytes are the IV and the
	 * remaining bytes are decrypted as they stream through a CipherInputStream.
	 */
	public static String readStringFromFile(Context context, String filename, SecretKey key) throws Exception {
		InputStream is = null;
		try {
			is = context.openFileInput(filename);
			if (key != null) {
				byte[] iv = new byte[16];
				int pos = 0;
				// A single read may return fewer bytes than requested, so the loop repeats until
				// the IV is full; a file shorter than 16 bytes hits end of stream and is rejected
				// below.
				while (pos < iv.length) {
					int bytesRead = is.read(iv, pos, iv.length - pos);
					if (bytesRead < 0) {
						break;
					}
					pos += bytesRead;
				}
				if (pos < iv.length) {
					throw new IOException("Could not completely read IV from file " + filename);
				}
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

				is = new CipherInputStream(is, cipher);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Copies in 1024-byte chunks until end of stream; an empty unencrypted file yields an
			// empty string.
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			while ((bytesRead = is.read(buffer)) != -1) {
				baos.write(buffer, 0, bytesRead);
			}

			// Decoding the collected bytes in one step keeps multi-byte characters intact when
			// they span a chunk boundary.
			return new String(baos.toByteArray(), "UTF-8");
		} finally {
			if (is != null) {
				try {
					// Errors while closing are ignored so they cannot replace the result or an
					// exception already thrown.
					is.close();
				} catch (Exception ex) {
					// Intentionally ignore
				}
			}
		}
	}

	/**
	 * Each block is encoded with CryptoUtils.encode and stored as one string of an unencrypted
	 * JSON array, which is the layout readDataFromFile checks and decodes.
	 */
	public static void writeDataToFile(Context context, String filename, byte[][] data) throws Exception {
		JSONArray strings = new JSONArray();
		for (int i = 0; i < data.length; i++) {
			strings.put(CryptoUtils.encode(data[i], false, 75));
		}
		writeJSONArrayToFile(context, filename, null, strings);
	}

	public static void writeJSONArrayToFile(Context context, String filename, SecretKey key, JSONArray array)
			throws Exception {
		writeStringToFile(context, filename, key, array.toString());
	}

	public static void writeJSONObjectToFile(Context context, String filename, SecretKey key, JSONObject jsonObject)
			throws Exception {
		writeStringToFile(context, filename, key, jsonObject.toString());
	}

	/**
	 * MODE_PRIVATE replaces any existing file of that name with the new serialized object.
	 */
	public static void writeObjectToFile(Context context, String filename, Object obj) throws FileNotFoundException,
			IOException {
		ObjectOutputStream oos = null;
		try {
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);

			oos = new ObjectOutputStream(fos);
			oos.writeObject(obj);
		} finally {
			if (oos != null) {
				oos.close();
			}
		}
	}

	public static void writeObjectToFile(Context context, String filename, Object obj, SecretKey key)
			throws FileNotFoundException, IOException {
		ObjectOutputStream oos = null;
		try {
			byte[] iv = new byte[16];
			try {
				// A fresh random IV is drawn for every write and stored unencrypted so the reader
				// can set up the same cipher.
				SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);
			} catch (NoSuchAlgorithmException ex) {
				throw new RuntimeException("SHA1PRNG secure random algorithm not supported");
			}

			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);

			oos = new ObjectOutputStream(fos);
			// The IV goes in as its own serialized object before the ciphertext;
			// readObjectFromFile reads the two objects in this order.
			oos.writeObject(iv);
			Cipher cipher = null;
			try {
				cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			} catch (NoSuchAlgorithmException ex) {
				throw new RuntimeException("AES/CBC/PKCS5Padding cipher algorithm not supported");
			} catch (NoSuchPaddingException ex) {
				throw new RuntimeException("AES/CBC/PKCS5Padding cipher padding not supported");
			}
			try {
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			} catch (InvalidKeyException ex) {
				throw new RuntimeException("Cipher key not supported: " + ex.toString());
			} catch (InvalidAlgorithmParameterException ex) {
				throw new RuntimeException("IV parameter for cipher not supported: " + ex.toString());
			}

			// The object is serialized in memory first so it can be encrypted in a single doFinal
			// and stored as one byte array.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream tmpOos = new ObjectOutputStream(baos);
			tmpOos.writeObject(obj);

			byte[] data = baos.toByteArray();
			try {
				data = cipher.doFinal(data);
			} catch (BadPaddingException ex) {
				throw new RuntimeException("Cipher padding not supported: " + ex.toString());
			} catch (IllegalBlockSizeException ex) {
				throw new RuntimeException("Cipher block size not supported: " + ex.toString());
			}

			oos.writeObject(data);
		} finally {
			if (oos != null) {
				oos.close();
			}
		}
	}

	/**
	 * Replaces the file's content; with a key, the raw 16-byte IV is written first and the text
	 * follows as ciphertext, the layout readStringFromFile reads back.
	 */
	public static void writeStringToFile(Context context, String filename, SecretKey key, String data) throws Exception {
		OutputStream os = null;
		try {
			os = context.openFileOutput(filename, Context.MODE_PRIVATE);

			if (key != null) {
				byte[] iv = new byte[16];
				SecureRandom.getInstance("SHA1PRNG").nextBytes(iv);

				// The IV is written before the stream is wrapped, so it stays unencrypted at the
				// start of the file.
				os.write(iv);
				os.flush();

				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));

				// The final padded block is only emitted when this stream is closed, so a failure of
				// that close is thrown; the close in the finally block only releases the file.
				os = new CipherOutputStream(os, cipher);
			}

			// UTF-8 here matches the decoding in readStringFromFile.
			os.write(data.getBytes("UTF-8"));
			os.flush();
			os.close();
		} finally {
			// This close matters when an earlier step threw; any error it raises is ignored.
			if (os != null) {
				try {
					os.close();
				} catch (Exception ex) {
					// Intentionally ignore
				}
			}
		}
	}
}
