import vn.obmelia.endpoint.client.Endpoint;

/**
 * Calls an EndPoint service once and prints its answer, or why the call failed.
 *
 * java -cp CLASSPATH example/Example.java ADDRESS KEY_ID HEX_KEY APP_ID CLIENT_IP JSON
 */
public class Example {

	public static void main(String[] args) {
		Endpoint endpoint = new Endpoint(args[2], Integer.parseInt(args[1]), args[3], args[4], args[0]);
		try {
			System.out.println(endpoint.call(args[5]));
		} catch (Exception e) {
			System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
			System.exit(1);
		}
	}
}
