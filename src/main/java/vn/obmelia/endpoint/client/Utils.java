/*
 * Helpers shared by the protocol's request and response checks: random hex keys and IVs, SHA-256
 * hashes, UTC timestamps and their distance in minutes, and an HMAC-SHA256 signature over date,
 * length and hash. Each byte result comes back as uppercase hex from DatatypeConverter, so hashes
 * and signatures can be compared as strings, and the signature key is the hex text that
 * generateEphemeralKey produces.
 */
package vn.obmelia.endpoint.client;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class Utils {

	public static boolean isNullorEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * 32 random bytes become 64 hex characters, the size of an AES-256 or HMAC-SHA256 key.
	 */
	public static String generateEphemeralKey() {
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		return DatatypeConverter.printHexBinary(key);
	}

	public static String generateIv() {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		return DatatypeConverter.printHexBinary(iv);
	}

	public static String HASH_SHA256(String data) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			return DatatypeConverter.printHexBinary(digest.digest(data.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getCurrentDateTime() {
		return dateFormat().format(new Date());
	}

	public static Date parseDateTime(String dateTime) throws ParseException {
		return dateFormat().parse(dateTime);
	}

	/**
	 * The difference is taken as an absolute value, so argument order doesn't matter, and integer
	 * division floors it, so 16.5 minutes gives 16.
	 */
	public static long getMinuteBetweenTwoDate(Date first, Date second) {
		return Math.abs(second.getTime() - first.getTime()) / 60000;
	}

	public static String generateSignature(String ephemeralKey, String date, int length, String hash) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(DatatypeConverter.parseHexBinary(ephemeralKey), "HmacSHA256"));
			// Both sides must build this exact string, down to the date text, for their signatures
			// to match.
			String signedData = date + ";" + length + ";" + hash;
			return DatatypeConverter.printHexBinary(mac.doFinal(signedData.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Each call builds a new formatter, so no formatter is shared between threads; UTC and
	 * Locale.US keep the text independent of machine defaults, and XXX writes a zero offset as Z.
	 */
	private static SimpleDateFormat dateFormat() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}
}
