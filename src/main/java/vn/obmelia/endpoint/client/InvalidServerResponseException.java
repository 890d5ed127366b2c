/*
 * Checked exception call throws when a reply is unencrypted or fails verification.
 */
package vn.obmelia.endpoint.client;

public class InvalidServerResponseException extends Exception{

	private static final long serialVersionUID = -4798770070699676552L;
	public InvalidServerResponseException(String message){
	    super(message);
	}
}
