/*
 * Unchecked exception that stores its message as "error message : <message>."
 */
package im.doit.pro.exception;

public class DoitConnectionException extends RuntimeException {

	private static final long serialVersionUID = 5197922881028511532L;

	public DoitConnectionException(String message) {
		super("error message : " + message + ".");
	}
}
