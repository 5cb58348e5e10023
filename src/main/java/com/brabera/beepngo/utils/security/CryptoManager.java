/*
 * Holds one app-wide AES key and decrypts Base64 strings with it. The constructor first copies a
 * key from the default preferences into the CryptoUtils preferences. It then creates the Security
 * file of random hex salts if the file is absent and generates a new 256-bit key when none is
 * stored. Finally it passes four chunks read from that file, together with the key, to
 * SecurityParams, which supplies the IV that decrypt uses. The migration runs before the empty
 * check, so an existing older key is kept rather than replaced. sha256Hex is a standalone static
 * hash helper.
 */
package com.brabera.beepngo.utils.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.bridatix.common.android.util.prefs.StringPreference;
import com.brabera.beepngo.utils.BrabeRaException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoManager {

	private static final Logger log = LoggerFactory.getLogger(CryptoManager.class);

	private static CryptoManager instance;
	private static final Object lock = new Object[0];

	private final SecurityParams params;
	private final SecretKeySpec secretKey;

	/**
	 * Only the first call builds the instance, so contexts passed later are ignored.
	 */
	public static CryptoManager getInstance(@NonNull Context context) {
		synchronized (lock) {
			if (context == null) {
				throw new NullPointerException("context");
			}

			if (instance == null) {
				instance = new CryptoManager(context);
			}

			return instance;
		}
	}

	private CryptoManager(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("CryptoUtils", Context.MODE_PRIVATE);
		StringPreference keyPref = new StringPreference(prefs, "encryptionKey", null);
		// Check for an existing key in the old shared prefs
		if (keyPref.get() == null) {
			SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing old key is stored as an empty string, which the TextUtils.isEmpty check
			// below treats as no key.
			String oldKey = oldPrefs.getString("encryption_key", "");
			keyPref.set(oldKey);
		}

		File securityFile = new File(context.getFilesDir(), "Security");

		createSecurityFile(securityFile);

		if (TextUtils.isEmpty(keyPref.get())) {
			String keyStr = generateKey();
			keyPref.set(keyStr);
		}

		try {
			params = new SecurityParams(readSecurityFile(securityFile), keyPref.get());
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Trouble initializing security params", e);
		}
		// A key from generateKey decodes to 32 bytes, giving AES-256.
		byte[] rawKey = Base64.decode(this.params.getEncryptionKey(), Base64.DEFAULT);
		secretKey = new SecretKeySpec(rawKey, "AES");
	}

	/**
	 * Produces a fresh random 256-bit AES key as Base64. It is called only when no key is stored.
	 */
	@SuppressLint("TrulyRandom")
	private String generateKey() {
		try {
			log.debug("Creating new encryption Key");

			SecureRandom sr = new SecureRandom();
			KeyGenerator kGen = KeyGenerator.getInstance("AES");
			kGen.init(256, sr);
			SecretKey key = kGen.generateKey();
			byte[] keyBytes = key.getEncoded();
			return Base64.encodeToString(keyBytes, Base64.DEFAULT);
		} catch (NoSuchAlgorithmException e) {
			throw new BrabeRaException("No Secure Algorithm found:" + e.getMessage());
		}
	}

	/**
	 * Returns an empty string when any of the listed cipher exceptions occurs. Malformed Base64
	 * makes Base64.decode throw IllegalArgumentException, which is not caught here. The plaintext
	 * bytes become a String in the platform default charset.
	 */
	public String decrypt(String encrypted) {
		String decrypted = "";
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, params.getIv());
			byte[] raw = Base64.decode(encrypted, Base64.DEFAULT);
			byte[] encryptedBytes = cipher.doFinal(raw);
			decrypted = new String(encryptedBytes);
		} catch (NoSuchAlgorithmException e) {
			log.error("Exception", e);
		} catch (NoSuchPaddingException e) {
			log.error("Exception", e);
		} catch (InvalidKeyException e) {
			log.error("Exception", e);
		} catch (InvalidAlgorithmParameterException e) {
			log.error("Exception", e);
		} catch (IllegalBlockSizeException e1) {
			log.error("Exception", e1);
		} catch (BadPaddingException e2) {
			log.error("Exception", e2);
		}
		return decrypted;
	}

	/**
	 * Turns 16 random bytes into a String with the default charset and keeps the first 16 of the
	 * 40 hex characters of its SHA-1. Returns null if hashing fails.
	 */
	private String generateSalt(SecureRandom rand) {

		try {
			byte[] bytes = new byte[16];
			rand.nextBytes(bytes);
			String random = new String(bytes);

			String salt = sha1Hex(random);

			return salt.substring(0, 16);
		} catch (NoSuchAlgorithmException e) {
			log.error("Exception", e);
		} catch (UnsupportedEncodingException e) {
			log.error("Exception", e);
		}

		return null;

	}

	/**
	 * Emits two lowercase hex digits per byte, high nibble first. The masks handle negative bytes,
	 * so 0xA3 gives "a3": 10 is added to 'a' - 10 and 3 to '0'.
	 */
	private String toHex(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes) {
			int vh = (b >>> 4) & 0xF;
			for (int i = 0; i < 2; i++) {
				out.append((char) (((0 <= vh && vh <= 9) ? '0' : ('a' - 10)) + vh));
				vh = b & 0xF;
			}
		}
		return out.toString();
	}

	private String sha1Hex(String in) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest sha = MessageDigest.getInstance("SHA-1");
		sha.update(in.getBytes("UTF-8"));
		return toHex(sha.digest());
	}

	private String[] readSecurityFile(File securityFile) {
		// Only salts[0] to salts[3] are filled, in the order of skipTill. If the file cannot be
		// opened, every entry stays null and the error is logged.
		String[] salts = new String[8];

		FileInputStream fis = null;
		BufferedInputStream is = null;
		try {
			fis = new FileInputStream(securityFile);
			is = new BufferedInputStream(fis);

			int bufferSize = 4;
			byte[] buffer = new byte[bufferSize];

			// Keep the 4-byte chunks found at these chunk positions
			int skipTill[] = { 38 + 8, 47 + 8, 56 + 8, 112 + 8 };
			int c = 0;
			// The file from createSecurityFile is 32 salts of 16 ASCII hex characters, or 512
			// bytes, which is the 128 four-byte chunks read here. Chunks 46, 55, 64 and 120 start
			// at byte offsets 184, 220, 256 and 480, and the loop stops after the fourth.
			for (int pos = 0; pos < 128; pos++) {
				is.read(buffer);
				if (pos == skipTill[c]) {
					salts[c] = new String(buffer);
					c++;
				}
				if (c == skipTill.length) {
					break;
				}
			}

		} catch (FileNotFoundException e) {
			log.error("Exception", e);
		} catch (IOException e) {
			log.error("Exception", e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				log.error("Exception", e);
			}

			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				log.error("Exception", e);
			}
		}

		return salts;
	}

	private void createSecurityFile(File securityFile) {
		// Only runs when the file is missing, so the salts stay fixed across launches. If writing
		// fails, the partial file is deleted so the next construction tries again.
		if (!securityFile.exists()) {
			log.debug("Creating Security File");

			FileOutputStream fos = null;
			BufferedOutputStream os = null;
			boolean written = false;

			try {
				fos = new FileOutputStream(securityFile);
				os = new BufferedOutputStream(fos);

				String random;
				SecureRandom rand;
				rand = SecureRandom.getInstance("SHA1PRNG");

				for (int i = 0; i < 32; i++) {
					random = generateSalt(rand);
					os.write(random.getBytes("UTF-8"));
				}
				os.flush();
				written = true;
			} catch (FileNotFoundException e) {
				log.error("Exception", e);
			} catch (NoSuchAlgorithmException e) {
				log.error("Exception", e);
			} catch (UnsupportedEncodingException e) {
				log.error("Exception", e);
			} catch (IOException e) {
				log.error("Exception", e);
			} finally {
				try {
					if (os != null) {
						os.close();
					}
				} catch (IOException e) {
					log.error("Exception", e);
				}

				try {
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e) {
					log.error("Exception", e);
				}

				if (!written) {
					securityFile.delete();
				}
			}
		}
	}

	/**
	 * Hashes the password's bytes in the platform default charset and returns 64 lowercase hex
	 * characters. Returns null only if SHA-256 is unavailable.
	 */
	public static String sha256Hex(String password) {
		String salt = null;

		try {
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-256");
			md.update(password.getBytes());

			byte byteData[] = md.digest();

			//convert the byte to hex format method 1
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
			}

			//convert the byte to hex format method 2
			StringBuffer hexString = new StringBuffer();
			// Each byte becomes two hex digits, with a leading zero added below 0x10, so 0x0f
			// gives "0f".
			for (int i = 0; i < byteData.length; i++) {
				String hex = Integer.toHexString(0xff & byteData[i]);
				if (hex.length() == 1)
					hexString.append('0');
				hexString.append(hex);
			}

			salt = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			log.error("NoSuchAlgorithmException:", e);
		}

		return salt;

	}
}
