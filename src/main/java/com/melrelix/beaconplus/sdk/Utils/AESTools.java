/*
 * Static helpers for raw AES block encryption and decryption, and for converting between bytes,
 * hex text and strings.
 */
package com.melrelix.beaconplus.sdk.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AESTools {

	/**
	 * Writes the high nibble, then the low nibble, as uppercase hex; masking with 0x0F undoes sign
	 * extension, so byte -1 gives "FF".
	 */
	private static void appendHexByte(StringBuffer buffer, byte b) {
		final String HEXCHARS = "0123456789ABCDEF";
		buffer.append(HEXCHARS.charAt((b >> 4) & 0x0F))
				.append(HEXCHARS.charAt(b & 0x0F));
	}

	/**
	 * AES in ECB mode without padding: the data length must be a multiple of 16 bytes and the key
	 * must be 16, 24 or 32 bytes, or the cipher throws.
	 */
	public static byte[] decrypt(byte[] key, byte[] data)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		SecretKeySpec sks = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, sks);  
		return cipher.doFinal(data);
	}

	public static byte[] encrypt(byte[] key, byte[] data)
			throws InvalidKeyException, NoSuchAlgorithmException,
			BadPaddingException, IllegalBlockSizeException,
			NoSuchPaddingException {
		SecretKeySpec sks = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, sks);
		return cipher.doFinal(data);
	}

	/**
	 * Decodes hex to bytes, then to text in the platform default charset.
	 */
	public static String fromHex(String data) {
		return new String(toByte(data));
	}

	/**
	 * Parses each two-character pair as base 16, so "0AFF" gives {10, -1}; an odd trailing
	 * character is ignored, and non-hex text throws NumberFormatException.
	 */
	public static byte[] toByte(String data) {
		byte[] result = new byte[(data.length() / 2)];
		for (int i = 0; i < result.length; i++)
			result[i] = Integer.valueOf(data.substring(2 * i, 2 * i + 2), 16)
					.byteValue();
		return result;
	}

	public static String toHex(String data) {
		return toHex(data.getBytes());
	}

	/**
	 * Null gives an empty string; otherwise each byte becomes two uppercase hex digits.
	 */
	public static String toHex(byte[] data) {
		if (data == null) {
			return "";
		}

		StringBuffer buffer = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			appendHexByte(buffer, data[i]);
		}
		return buffer.toString();
	}
}
