/*
 * Holds the MobileID HTTP header names that Endpoint.call sets on each request and reads back from
 * the reply: encryption flag, hash, length, date and signature. The fields are static but not
 * final, so an assignment anywhere changes the name every later call uses.
 */
package vn.obmelia.endpoint.client;

public class Define {
	public static String HEADER_KEY_ID = "MobileID-Key-Id";
	public static String HEADER_APP_ID = "MobileID-App-Id";
	public static String HEADER_DATA_HASH = "MobileID-Data-Hash";
	public static String HEADER_DATA_LENGTH = "MobileID-Data-Length";
	public static String HEADER_DATA_DATE = "MobileID-Data-Date";
	public static String HEADER_DATA_ENCRYPTION = "MobileID-Data-Encryption";
	public static String HEADER_DATA_ENCRYPTION_METHOD = "MobileID-Data-Encryption-Method";
	public static String HEADER_DATA_ENCRYPTION_IV = "MobileID-Data-Encryption-Iv";
	public static String HEADER_HOST = "MobileID-Host";
	public static String HEADER_EPHEMERAL_KEY = "MobileID-Ephemeral-Key";
	public static String HEADER_EPHEMERAL_KEY_IV = "MobileID-Ephemeral-Key-Iv";
	public static String HEADER_SIGNED_HEADERS = "MobileID-Signed-Headers";
	public static String HEADER_SIGNATURE_METHOD = "MobileID-Signature-Method";
	public static String HEADER_SIGNATURE = "MobileID-Signature";
}
