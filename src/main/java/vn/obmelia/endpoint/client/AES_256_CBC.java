/*
 * Encrypts and decrypts with AES in CBC mode with PKCS5 padding, using one key and IV fixed at
 * construction. Key and IV arrive as hex strings or raw bytes and are stored as JCA key and
 * parameter objects. Each call builds a fresh Cipher from them, so calls share no cipher state.
 */
package vn.obmelia.endpoint.client;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class AES_256_CBC {
  /**
   * Any format value other than FORMAT_BASE64 selects hex, not only this one.
   */
  public static int FORMAT_HEXSTRING = 0;
  public static int FORMAT_BASE64 = 1;
  
  private Key key;
  private AlgorithmParameterSpec iv;

  public AES_256_CBC(String hexKey, String hexIv) {
    key = makeAESKey(hexKey);
    iv = makeAESIv(hexIv);
  }

  /**
   * The bytes pass through hex so both constructors share one parse path; the stored key and IV
   * hold the same bytes as given.
   */
  public AES_256_CBC(byte[] key, byte[] iv) {
    this.key = makeAESKey(DatatypeConverter.printHexBinary(key));
    this.iv = makeAESIv(DatatypeConverter.printHexBinary(iv));
  }

  /**
   * The message is hex-encoded bytes, not text. A 5-byte message pads to 16 bytes of ciphertext
   * (32 hex or 24 Base64 chars); a 16-byte message gives 32 bytes, since a full padding block is
   * added.
   */
  public String encrypt(String hexStrMessage, int outputFormat)
      throws Exception {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, key, iv);

    byte[] out = cipher.doFinal(DatatypeConverter
        .parseHexBinary(hexStrMessage));
    if (outputFormat == FORMAT_BASE64) {
      return DatatypeConverter.printBase64Binary(out);
    } else {
      return DatatypeConverter.printHexBinary(out);
    }
  }
  
  public String encrypt(byte[] byteMessage, int outputFormat)
      throws Exception {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, key, iv);

    byte[] out = cipher.doFinal(byteMessage);
    if (outputFormat == FORMAT_BASE64) {
      return DatatypeConverter.printBase64Binary(out);
    } else {
      return DatatypeConverter.printHexBinary(out);
    }
  }

  /**
   * Returns the plaintext as uppercase hex, not as text; Endpoint.call turns it back into UTF-8
   * itself.
   */
  public String decrypt(String message, int inputFormat)
      throws Exception {
    String decrypted = null;
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

    cipher.init(Cipher.DECRYPT_MODE, key, iv);

    if (inputFormat == FORMAT_BASE64) {
      decrypted = DatatypeConverter.printHexBinary(cipher
          .doFinal(DatatypeConverter.parseBase64Binary(message)));
    } else {
      decrypted = DatatypeConverter.printHexBinary(cipher
          .doFinal(DatatypeConverter.parseHexBinary(message)));
    }
    return decrypted;
  }

  public byte[] decrypt(byte[] message) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

    cipher.init(Cipher.DECRYPT_MODE, key, iv);

    return cipher.doFinal(message);
  }

  private AlgorithmParameterSpec makeAESIv(String hexValue) {
    return new IvParameterSpec(DatatypeConverter.parseHexBinary(hexValue));
  }

  /**
   * Cipher.init, not this constructor, checks length: 64 hex chars give a 32-byte AES-256 key, and
   * sizes other than 16, 24 or 32 bytes fail on use, as does an IV that is not 16 bytes.
   */
  private Key makeAESKey(String hexValue) {
    return new SecretKeySpec(DatatypeConverter.parseHexBinary(hexValue), "AES");
  }

}
