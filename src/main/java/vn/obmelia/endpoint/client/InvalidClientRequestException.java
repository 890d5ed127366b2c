/*
 * Checked exception for requests call refuses or the server answers with non-200.
 */
package vn.obmelia.endpoint.client;

public class InvalidClientRequestException extends Exception{

	private static final long serialVersionUID = 2484080979848650992L;
	public InvalidClientRequestException(String message)
	{
	    super(message);
	}
}
