/*
 * Checks that AES_256_CBC turns a hex-encoded UTF-8 message into hex or Base64 ciphertext and back
 * again. It also checks that an instance built from raw key and IV bytes gives the same ciphertext
 * and returns the original bytes, with a non-ASCII character in the message.
 */
package vn.obmelia.endpoint.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;

import javax.xml.bind.DatatypeConverter;

import org.junit.Test;

public class AES_256_CBCTest {
  private static final String KEY = "603DEB1015CA71BE2B73AEF0857D77811F352C073B6108D72D9810A30914DFF4";
  private static final String IV = "000102030405060708090A0B0C0D0E0F";

  @Test
  public void messageEncryptedToHexOrBase64OrAsBytesDecryptsBackToItself() throws Exception {
    AES_256_CBC aes = new AES_256_CBC(KEY, IV);
    byte[] bytes = "{\"name\":\"Nguyễn\"}".getBytes(StandardCharsets.UTF_8);
    String message = DatatypeConverter.printHexBinary(bytes);

    String hex = aes.encrypt(message, AES_256_CBC.FORMAT_HEXSTRING);
    assertNotEquals(message, hex);
    assertEquals(message, aes.decrypt(hex, AES_256_CBC.FORMAT_HEXSTRING));
    assertEquals(message, aes.decrypt(aes.encrypt(message, AES_256_CBC.FORMAT_BASE64), AES_256_CBC.FORMAT_BASE64));

    AES_256_CBC fromBytes = new AES_256_CBC(DatatypeConverter.parseHexBinary(KEY), DatatypeConverter.parseHexBinary(IV));
    // The same key, IV and plaintext give the same ciphertext in CBC mode, so the hex strings from
    // the two constructors must be equal.
    assertEquals(hex, fromBytes.encrypt(bytes, AES_256_CBC.FORMAT_HEXSTRING));
    assertArrayEquals(bytes, fromBytes.decrypt(DatatypeConverter.parseHexBinary(hex)));
  }
}
