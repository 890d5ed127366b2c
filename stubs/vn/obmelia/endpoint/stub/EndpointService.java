/*
 * Stand-in for the EndPoint service, which can't be had here: a small server for tests and tries,
 * not the real service. It does the service's work on each POST with the library's own protocol
 * classes: decrypts the ephemeral key and the body, checks key ID, length, hash, signature and date,
 * and answers with the decrypted payload (an echo), encrypted and signed as Endpoint.call expects.
 * Listens on localhost only; over TLS when it is given a PKCS12 keystore.
 *
 * java -cp CLASSPATH stubs/vn/obmelia/endpoint/stub/EndpointService.java PORT KEY_ID HEX_KEY [KEYSTORE PASSWORD]
 */
package vn.obmelia.endpoint.stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import vn.obmelia.endpoint.client.AES_256_CBC;
import vn.obmelia.endpoint.client.Define;
import vn.obmelia.endpoint.client.Utils;

public class EndpointService {

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2],
				args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : null);
		System.out.println("EndPoint stand-in listening on " + server.getAddress());
	}

	/** Starts the service on localhost (port 0: any free port); over TLS when keystore is not null. */
	public static HttpServer start(int port, int keyID, String hexKey, String keystore, String password) throws Exception {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		HttpServer server;
		if (keystore == null) {
			server = HttpServer.create(address, 0);
		} else {
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				store.load(in, password.toCharArray());
			}
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password.toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(keys.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			server = https;
		}
		server.createContext("/", exchange -> {
			try {
				handle(exchange, keyID, hexKey);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, int keyID, String hexKey) throws IOException {
		Headers request = exchange.getRequestHeaders();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!String.valueOf(keyID).equals(request.getFirst(Define.HEADER_KEY_ID))) {
			send(exchange, 401, "Unknown key ID");
			return;
		}
		String ephemeralKey;
		try {
			ephemeralKey = new AES_256_CBC(hexKey, request.getFirst(Define.HEADER_EPHEMERAL_KEY_IV))
					.decrypt(request.getFirst(Define.HEADER_EPHEMERAL_KEY), AES_256_CBC.FORMAT_HEXSTRING);
		} catch (Exception e) {
			send(exchange, 401, "Ephemeral key does not decrypt");
			return;
		}
		String date = request.getFirst(Define.HEADER_DATA_DATE);
		String hash = Utils.HASH_SHA256(body);
		if (!String.valueOf(body.length()).equals(request.getFirst(Define.HEADER_DATA_LENGTH))
				|| !hash.equalsIgnoreCase(request.getFirst(Define.HEADER_DATA_HASH))) {
			send(exchange, 400, "Data integrity violation");
			return;
		}
		if (!Utils.generateSignature(ephemeralKey, date, body.length(), hash).equals(request.getFirst(Define.HEADER_SIGNATURE))) {
			send(exchange, 401, "Signature invalid");
			return;
		}
		String answer;
		try {
			if (Utils.getMinuteBetweenTwoDate(Utils.parseDateTime(date), new Date()) > 15) {
				send(exchange, 400, "Request time deviation more than 15 minutes");
				return;
			}
			AES_256_CBC data = new AES_256_CBC(ephemeralKey, request.getFirst(Define.HEADER_DATA_ENCRYPTION_IV));
			answer = data.encrypt(data.decrypt(body, AES_256_CBC.FORMAT_BASE64), AES_256_CBC.FORMAT_BASE64);
		} catch (Exception e) {
			send(exchange, 400, "Date or body unreadable");
			return;
		}
		String answerDate = Utils.getCurrentDateTime();
		String answerHash = Utils.HASH_SHA256(answer);
		Headers response = exchange.getResponseHeaders();
		response.set("Content-Type", "application/json");
		response.set(Define.HEADER_DATA_ENCRYPTION, "true");
		response.set(Define.HEADER_DATA_DATE, answerDate);
		response.set(Define.HEADER_DATA_LENGTH, String.valueOf(answer.length()));
		response.set(Define.HEADER_DATA_HASH, answerHash);
		response.set(Define.HEADER_SIGNATURE, Utils.generateSignature(ephemeralKey, answerDate, answer.length(), answerHash));
		send(exchange, 200, answer);
	}

	private static void send(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
