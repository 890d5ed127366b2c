/*
 * Runs Endpoint.call end to end against local EndpointService servers on free ports: a plain HTTP
 * one, a TLS one, and a proxy that forwards to the HTTP one and lets each test alter the answer.
 * The tests cover a payload echoed back decrypted, a wrong key refused with the server's HTTP
 * code, missing settings refused before any connection, and each check on the answer failing with
 * its own message. All servers use key ID 7 and KEY and start once for the class.
 */
package vn.obmelia.endpoint.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BiFunction;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import vn.obmelia.endpoint.stub.EndpointService;

public class EndpointTest {
	private static final String KEY = "603DEB1015CA71BE2B73AEF0857D77811F352C073B6108D72D9810A30914DFF4";
	private static final String PAYLOAD = "{\"name\":\"Nguyễn\",\"id\":42}";
	private static HttpServer http, https, proxy;
	/** What the tampering proxy does to the stand-in's answer: changes its headers, returns its body. */
	private static volatile BiFunction<Headers, byte[], byte[]> tamper;

	@BeforeClass
	public static void startStandIns() throws Exception {
		// The client's HTTPS connection trusts the same PKCS12 file the TLS server takes its
		// certificate from, so these properties are set before any TLS connection is made.
		System.setProperty("javax.net.ssl.trustStore", "stubs/localhost.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// Port 0 lets the system pick a free port, and address() reads it back from the server.
		http = EndpointService.start(0, 7, KEY, null, null);
		https = EndpointService.start(0, 7, KEY, "stubs/localhost.p12", "changeit");
		proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		proxy.createContext("/", exchange -> {
			HttpURLConnection conn = (HttpURLConnection) new URL(address(http, "http")).openConnection();
			conn.setDoOutput(true);
			// Only the first value of each request header is copied.
			exchange.getRequestHeaders().forEach((name, values) -> conn.setRequestProperty(name, values.get(0)));
			conn.getOutputStream().write(exchange.getRequestBody().readAllBytes());
			byte[] answer = conn.getInputStream().readAllBytes();
			conn.getHeaderFields().forEach((name, values) -> {
				// Only headers whose name starts with mobileid, in any case, are passed on, and
				// the tamper function then sees and edits them.
				if (name != null && name.toLowerCase().startsWith("mobileid")) {
					exchange.getResponseHeaders().set(name, values.get(0));
				}
			});
			// tamper must be set before a call goes through the proxy, and only assertRejected
			// sets it.
			answer = tamper.apply(exchange.getResponseHeaders(), answer);
			// Always 200, because conn.getInputStream throws on an error status before this point.
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		proxy.start();
	}

	@AfterClass
	public static void stopStandIns() {
		http.stop(0);
		https.stop(0);
		proxy.stop(0);
	}

	private static String address(HttpServer server, String scheme) {
		return scheme + "://localhost:" + server.getAddress().getPort() + "/";
	}

	@Test
	public void payloadComesBackDecryptedOverHttp() throws Exception {
		assertEquals(PAYLOAD, new Endpoint(KEY, 7, "app-1", "127.0.0.1", address(http, "http")).call(PAYLOAD));
	}

	@Test
	public void payloadComesBackDecryptedOverHttps() throws Exception {
		assertEquals(PAYLOAD, new Endpoint(KEY, 7, "app-1", "127.0.0.1", address(https, "https")).call(PAYLOAD));
	}

	@Test
	public void callerWithAnotherKeyIsRefusedWithTheHttpCode() throws Exception {
		// A fresh random key is not KEY, so the server answers 401 either because the ephemeral
		// key fails to decrypt or because the signature then fails to match.
		String otherKey = Utils.generateEphemeralKey();
		try {
			new Endpoint(otherKey, 7, "app-1", "127.0.0.1", address(http, "http")).call(PAYLOAD);
			fail("a caller with another key was answered");
		} catch (InvalidClientRequestException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("HTTP error code: 401"));
		}
	}

	@Test
	public void missingSettingsAreRefusedBeforeAnyConnection() throws Exception {
		// If a check let the call through, connecting to port 1 would fail with another exception
		// or message, so the test would fail.
		String nowhere = "http://localhost:1/";
		assertRefused("Key ID must not be null or empty", new Endpoint(null, 7, "app-1", "127.0.0.1", nowhere));
		assertRefused("App ID must not be null or empty", new Endpoint(KEY, 7, "", "127.0.0.1", nowhere));
		assertRefused("IP address of client must not be null or empty", new Endpoint(KEY, 7, "app-1", "", nowhere));
		assertRefused("EndPoint address must not be null or empty", new Endpoint(KEY, 7, "app-1", "127.0.0.1", null));
	}

	private static void assertRefused(String message, Endpoint endpoint) throws Exception {
		try {
			endpoint.call(PAYLOAD);
			fail("called with a missing setting");
		} catch (InvalidClientRequestException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void tamperedAnswersAreRejected() throws Exception {
		assertRejected("Rejected request time deviation more than 15 minutes", (headers, answer) -> {
			// Changing the date also breaks the signature, so this message means Endpoint.call
			// checks the date before the signature.
			headers.set(Define.HEADER_DATA_DATE, "2000-01-01T00:00:00Z");
			return answer;
		});
		assertRejected("Data integrity violation", (headers, answer) -> {
			headers.set(Define.HEADER_DATA_HASH, Utils.HASH_SHA256("another answer"));
			return answer;
		});
		assertRejected("Error while decrypting Payload", (headers, answer) -> {
			// Length and hash match the new four-character body, so the integrity checks pass and
			// the body reaches decryption before the broken signature is checked.
			headers.set(Define.HEADER_DATA_LENGTH, "4");
			headers.set(Define.HEADER_DATA_HASH, Utils.HASH_SHA256("AAAA"));
			return "AAAA".getBytes(StandardCharsets.UTF_8);
		});
		assertRejected("Response signature invalid", (headers, answer) -> {
			// A SHA-256 hex string has the same length as an HMAC-SHA256 hex string, so only the
			// signature's value differs.
			headers.set(Define.HEADER_SIGNATURE, Utils.HASH_SHA256("another signature"));
			return answer;
		});
		assertRejected("Response data not encrypted", (headers, answer) -> {
			// Length and hash still describe the encrypted answer, so this message means the
			// encryption flag is checked before them.
			headers.set(Define.HEADER_DATA_ENCRYPTION, "false");
			return PAYLOAD.getBytes(StandardCharsets.UTF_8);
		});
	}

	private static void assertRejected(String message, BiFunction<Headers, byte[], byte[]> change) throws Exception {
		// The proxy handler reads tamper on a server thread, so the field is volatile.
		tamper = change;
		try {
			new Endpoint(KEY, 7, "app-1", "127.0.0.1", address(proxy, "http")).call(PAYLOAD);
			fail("a tampered answer was taken");
		} catch (InvalidServerResponseException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
