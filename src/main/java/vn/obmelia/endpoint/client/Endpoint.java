/*
 * Sends one encrypted, signed JSON POST to a configured address and returns the verified,
 * decrypted reply. call makes an ephemeral key and wraps it under the shared keyValue. It then
 * encrypts the payload under that key and carries the wrapped key, the IVs, length, hash, date and
 * HMAC signature in MobileID headers from Define. The reply must come back encrypted under the
 * same ephemeral key and data IV and pass date, length, hash and signature checks before it is
 * decoded. Fields come from the constructors or setters.
 */
package vn.obmelia.endpoint.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.bind.DatatypeConverter;

public class Endpoint {
	/**
	 * Constructors that do not take it leave it at 0, which call sends as "0" rather than
	 * rejecting.
	 */
	private int keyID;
	/**
	 * Hex-encoded master key that wraps each call's ephemeral key; its length picks the AES key
	 * size.
	 */
	private String keyValue;
	private String appID;
	private String clientIP;
	/**
	 * A value starting with lowercase "https" takes the HttpsURLConnection branch; anything else
	 * takes the plain one.
	 */
	private String endPointAddress;
	
	public Endpoint()
	{
		this.keyValue = null;
		this.appID = null;
		this.clientIP = null;
		this.endPointAddress = null;
	}
	
	public Endpoint(String endPointAddress)
	{
		this.keyValue = null;
		this.appID = null;
		this.clientIP = null;
		this.endPointAddress = endPointAddress;
	}
	
	public Endpoint(String  keyValue, String appID, String clientIP)
	{
		this.keyValue = keyValue;
		this.appID = appID;
		this.clientIP = clientIP;
		this.endPointAddress = null;
	}
	
	public Endpoint(String keyValue, int keyID, String appID, String clientIP,
			String endPointAddress) {
		super();
		this.keyValue = keyValue;
		this.keyID = keyID;
		this.appID = appID;
		this.clientIP = clientIP;
		this.endPointAddress = endPointAddress;
	}
	
	public int getKeyID() {
		return keyID;
	}

	public void setKeyID(int keyID) {
		this.keyID = keyID;
	}

	public String getKeyValue() {
		return keyValue;
	}
	public void setKeyValue(String keyValue) {
		this.keyValue = keyValue;
	}
	public String getAppID() {
		return appID;
	}
	public void setAppID(String appID) {
		this.appID = appID;
	}
	public String getClientIP() {
		return clientIP;
	}
	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}
	public String getEndPointAddress() {
		return endPointAddress;
	}
	public void setEndPointAddress(String endPointAddress) {
		this.endPointAddress = endPointAddress;
	}

	/**
	 * Empty fields, local encryption errors and any non-200 status raise
	 * InvalidClientRequestException. An unencrypted reply or one that fails a check raises
	 * InvalidServerResponseException. Network errors surface as IOException. A null payload fails
	 * inside the payload try and is reported as the payload encryption error.
	 */
	public String call(String payload) throws IOException, InvalidServerResponseException, InvalidClientRequestException  
	{
		HttpURLConnection conn;
		
	    // Checks run in this order, so the first empty field decides the message; keyID is not
	    // checked.
	    if(Utils.isNullorEmpty(keyValue))
	    {
	    	throw new InvalidClientRequestException("Key ID must not be null or empty");  
	    }
	    
	    if(Utils.isNullorEmpty(appID))
	    {
	    	throw new InvalidClientRequestException("App ID must not be null or empty");  
	    }
	    
	    if(Utils.isNullorEmpty(clientIP))
	    {
	    	throw new InvalidClientRequestException("IP address of client must not be null or empty");  
	    }
	    
	    if(Utils.isNullorEmpty(endPointAddress))
	    {
	    	throw new InvalidClientRequestException("EndPoint address must not be null or empty");  
	    }
	    
	    String session_ephemeral_key = Utils.generateEphemeralKey();
	    String session_iv = Utils.generateIv();
	    
	    // The ephemeral key travels encrypted under keyValue with session_iv. The server needs
	    // both headers to recover it, and that key then drives payload encryption and the
	    // signature.
	    AES_256_CBC aes256 = new AES_256_CBC(keyValue, session_iv);
	    String session_encoded_ephemeral_key = "";
	    try
	    {
	    session_encoded_ephemeral_key = aes256.encrypt(session_ephemeral_key, AES_256_CBC.FORMAT_HEXSTRING);
	    } catch(Exception e)
	    {
	    throw new InvalidClientRequestException("Error while encrypting Ephemeral Key");
	    }
	    
	    String data_iv = Utils.generateIv();
	    AES_256_CBC aes256Data = new AES_256_CBC(session_ephemeral_key, data_iv);
	    	    
	    String encryptedData="";
	    try
	    {
	    	// The result is Base64 text; that string, not the raw ciphertext, is what gets hashed,
	    	// measured and written as the body.
	    	encryptedData = aes256Data.encrypt(payload.getBytes("UTF-8"), AES_256_CBC.FORMAT_BASE64);
	    } catch(Exception e)
	    {
	    	throw new InvalidClientRequestException("Error while encrypting Payload");
	    }
	    
	    String encryptedDataHash = Utils.HASH_SHA256(encryptedData); 
	    
	    // Counts Base64 characters: a 20-byte UTF-8 payload pads to 32 bytes, which encode to 44
	    // characters.
	    int encryptedDataLength = encryptedData.length();
	    
	    // Both branches send the same headers and run the same checks, differing only in the cast.
	    // HttpsURLConnection extends HttpURLConnection, so conn holds either.
	    if (this.endPointAddress.startsWith("https")) {
			URL url = new URL(this.endPointAddress);
			conn = (HttpsURLConnection) url.openConnection();
			
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/json");
			
			conn.setRequestProperty(Define.HEADER_APP_ID, this.appID);
			conn.setRequestProperty(Define.HEADER_KEY_ID, String.valueOf(this.keyID));
			
			conn.setRequestProperty(Define.HEADER_HOST, this.clientIP);
			
			conn.setRequestProperty(Define.HEADER_EPHEMERAL_KEY, session_encoded_ephemeral_key);
			conn.setRequestProperty(Define.HEADER_EPHEMERAL_KEY_IV, session_iv);
			
			conn.setRequestProperty(Define.HEADER_DATA_ENCRYPTION, "true");
			conn.setRequestProperty(Define.HEADER_DATA_ENCRYPTION_METHOD, "AES-CBC-256");
			conn.setRequestProperty(Define.HEADER_DATA_ENCRYPTION_IV, data_iv);
			
			conn.setRequestProperty(Define.HEADER_DATA_LENGTH, String.valueOf(encryptedDataLength));
			conn.setRequestProperty(Define.HEADER_DATA_HASH, encryptedDataHash);
			
			String dataDate = Utils.getCurrentDateTime();
			// Joins date, client IP, length and hash with semicolons. The signature below is
			// computed from the ephemeral key, date, length and hash passed to
			// Utils.generateSignature.
			String signedData = dataDate + ";" + this.clientIP + ";" + encryptedDataLength + ";" + encryptedDataHash;
			String signature = Utils.generateSignature(session_ephemeral_key, dataDate, encryptedDataLength, encryptedDataHash);
			
			conn.setRequestProperty(Define.HEADER_DATA_DATE, dataDate);
			conn.setRequestProperty(Define.HEADER_SIGNED_HEADERS, signedData);
			conn.setRequestProperty(Define.HEADER_SIGNATURE, signature);
			conn.setRequestProperty(Define.HEADER_SIGNATURE_METHOD, "HMAC-SHA256");
			// Allows up to ten minutes (600000 ms) while waiting to read the reply.
			conn.setReadTimeout(600000);
			
			// The platform default charset encodes the body; Base64 text is ASCII, so common
			// charsets give identical bytes.
			OutputStreamWriter wr = new OutputStreamWriter(
					conn.getOutputStream());
			wr.write(encryptedData);
			wr.flush();

			// Any status other than exactly 200, including other 2xx codes, is reported as a
			// client request failure.
			if (conn.getResponseCode() != 200) {
				throw new InvalidClientRequestException(
						"Failed to communicate EndPoint service" + ": HTTP error code: "
								+ conn.getResponseCode() + "\t"
								+ "HTTP error message: "
								+ conn.getResponseMessage());
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String response = "";
			String output;
			// readLine drops line terminators, so the lines are joined with nothing between them.
			// The server's length and hash only match if computed on Base64 without line breaks.
			while ((output = br.readLine()) != null) {
				if (output != null) {
					response += output;
				}
			}
			
			String isDataEncryption = conn.getHeaderField(Define.HEADER_DATA_ENCRYPTION);

			// A missing header yields null, which equalsIgnoreCase treats as false, so the reply
			// is rejected as unencrypted.
			if ("true".equalsIgnoreCase(isDataEncryption)) {
				String dataHashResp = conn.getHeaderField(Define.HEADER_DATA_HASH);
				String dataLengthResp = conn.getHeaderField(Define.HEADER_DATA_LENGTH);
				String dataDateResp = conn.getHeaderField(Define.HEADER_DATA_DATE);
				String signatureResp = conn.getHeaderField(Define.HEADER_SIGNATURE);
				Date responseDateTime;
				try {
					responseDateTime = Utils.parseDateTime(dataDateResp);
				} catch (ParseException e) {
					throw new InvalidServerResponseException("Error while parsing MobileID-Data-Date");
				}
				long dateDifferentInMinute = Utils.getMinuteBetweenTwoDate(
						responseDateTime, new Date());
				// Reject responses dated more than 15 minutes away from now
				if (dateDifferentInMinute > 15) {
					throw new InvalidServerResponseException("Rejected request time deviation more than 15 minutes");
				}
				int sizePayload = response.length();
				// A missing or non-numeric length header makes parseInt throw
				// NumberFormatException, which is unchecked and leaves call unwrapped.
				if (Integer.parseInt(dataLengthResp) != sizePayload) {
					throw new InvalidServerResponseException("Data integrity violation");
				}
				String hashPayload = Utils.HASH_SHA256(response);
				// Case-insensitive, so upper- or lowercase hex from the server both match; a
				// missing hash header throws NullPointerException here.
				if (hashPayload.compareToIgnoreCase(dataHashResp) != 0) {
					throw new InvalidServerResponseException("Data integrity violation");
				}
				String decData;
				try {
					// Uses aes256Data, so the reply must be encrypted under this call's ephemeral
					// key and data IV; the result is hex of the plaintext bytes.
					decData = aes256Data.decrypt(response,  AES_256_CBC.FORMAT_BASE64); 
				}
				catch(Exception e)
			    {
			    	throw new InvalidServerResponseException("Error while decrypting Payload");
			    }

				// Built from the server's date string and the locally computed length and hash, so
				// it matches only if those headers and the body agree with what the server signed.
				String signatureReconstructed = Utils.generateSignature(
						session_ephemeral_key, dataDateResp, sizePayload,
						hashPayload);

				// Compared case-sensitively, unlike the hash; the decrypted text is returned only
				// once this passes.
				if (signatureResp == null || signatureResp.compareTo(signatureReconstructed) != 0) {
					throw new InvalidServerResponseException("Response signature invalid");
				}
					
				// Hex back to bytes, then UTF-8, giving the text the server encrypted.
				response = new String(DatatypeConverter.parseHexBinary(decData), "UTF-8");
			} else {
				throw new InvalidServerResponseException("Response data not encrypted");
			}

			return response;
		}
	    else
	    {
	    	// Plain-URL path with the same request and reply handling as the https branch, so a
	    	// change to one must be made in both.
	    	URL url = new URL(this.endPointAddress);
			conn = (HttpURLConnection) url.openConnection();
			
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/json");
			
			conn.setRequestProperty(Define.HEADER_APP_ID, this.appID);
			conn.setRequestProperty(Define.HEADER_KEY_ID, String.valueOf(this.keyID));
			
			conn.setRequestProperty(Define.HEADER_HOST, this.clientIP);
			
			conn.setRequestProperty(Define.HEADER_EPHEMERAL_KEY, session_encoded_ephemeral_key);
			conn.setRequestProperty(Define.HEADER_EPHEMERAL_KEY_IV, session_iv);
			
			conn.setRequestProperty(Define.HEADER_DATA_ENCRYPTION, "true");
			conn.setRequestProperty(Define.HEADER_DATA_ENCRYPTION_METHOD, "AES-CBC-256");
			conn.setRequestProperty(Define.HEADER_DATA_ENCRYPTION_IV, data_iv);
			
			conn.setRequestProperty(Define.HEADER_DATA_LENGTH, String.valueOf(encryptedDataLength));
			conn.setRequestProperty(Define.HEADER_DATA_HASH, encryptedDataHash);
			
			String dataDate = Utils.getCurrentDateTime();
			String signedData = dataDate + ";" + this.clientIP + ";" + encryptedDataLength + ";" + encryptedDataHash;
			String signature = Utils.generateSignature(session_ephemeral_key, dataDate, encryptedDataLength, encryptedDataHash);
			
			conn.setRequestProperty(Define.HEADER_DATA_DATE, dataDate);
			conn.setRequestProperty(Define.HEADER_SIGNED_HEADERS, signedData);
			conn.setRequestProperty(Define.HEADER_SIGNATURE, signature);
			conn.setRequestProperty(Define.HEADER_SIGNATURE_METHOD, "HMAC-SHA256");
			conn.setReadTimeout(600000);
			
			OutputStreamWriter wr = new OutputStreamWriter(
					conn.getOutputStream());
			wr.write(encryptedData);
			wr.flush();

			if (conn.getResponseCode() != 200) {
				throw new InvalidClientRequestException(
						"Failed to communicate EndPoint service" + ": HTTP error code: "
								+ conn.getResponseCode() + "\t"
								+ "HTTP error message: "
								+ conn.getResponseMessage());
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String response = "";
			String output;
			while ((output = br.readLine()) != null) {
				if (output != null) {
					response += output;
				}
			}
			
			// Same chain as above, in the same order: encryption flag, date, length, hash,
			// decryption, then signature.
			String isDataEncryption = conn.getHeaderField(Define.HEADER_DATA_ENCRYPTION);

			if ("true".equalsIgnoreCase(isDataEncryption)) {
				String dataHashResp = conn.getHeaderField(Define.HEADER_DATA_HASH);
				String dataLengthResp = conn.getHeaderField(Define.HEADER_DATA_LENGTH);
				String dataDateResp = conn.getHeaderField(Define.HEADER_DATA_DATE);
				String signatureResp = conn.getHeaderField(Define.HEADER_SIGNATURE);
				Date responseDateTime;
				try {
					responseDateTime = Utils.parseDateTime(dataDateResp);
				} catch (ParseException e) {
					throw new InvalidServerResponseException("Error while parsing MobileID-Data-Date");
				}
				long dateDifferentInMinute = Utils.getMinuteBetweenTwoDate(
						responseDateTime, new Date());
				// Reject responses dated more than 15 minutes away from now
				if (dateDifferentInMinute > 15) {
					throw new InvalidServerResponseException("Rejected request time deviation more than 15 minutes");
				}
				int sizePayload = response.length();
				if (Integer.parseInt(dataLengthResp) != sizePayload) {
					throw new InvalidServerResponseException("Data integrity violation");
				}
				String hashPayload = Utils.HASH_SHA256(response);
				if (hashPayload.compareToIgnoreCase(dataHashResp) != 0) {
					throw new InvalidServerResponseException("Data integrity violation");
				}
				String decData;
				try {
					decData = aes256Data.decrypt(response,  AES_256_CBC.FORMAT_BASE64); 
				}
				catch(Exception e)
			    {
			    	throw new InvalidServerResponseException("Error while decrypting Payload");
			    }

				String signatureReconstructed = Utils.generateSignature(
						session_ephemeral_key, dataDateResp, sizePayload,
						hashPayload);

				if (signatureResp == null || signatureResp.compareTo(signatureReconstructed) != 0) {
					throw new InvalidServerResponseException("Response signature invalid");
				}

				response = new String(DatatypeConverter.parseHexBinary(decData), "UTF-8");
			} else {
				throw new InvalidServerResponseException("Response data not encrypted");
			}

			// Reached only when every check passed; holds the decoded reply text.
			return response;
	    }	    
	}	
}
