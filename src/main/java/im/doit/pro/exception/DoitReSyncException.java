/*
 * Unchecked exception that stores its message as "error message : <message>."
 */
package im.doit.pro.exception;

public class DoitReSyncException extends RuntimeException {

	private static final long serialVersionUID = -4587187999398064362L;

	public DoitReSyncException(String message) {
		super("error message : " + message + ".");
	}
}
