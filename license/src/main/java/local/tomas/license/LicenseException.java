package local.tomas.license;

/**
 * Thrown when a license cannot be validated.
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Create an exception with a message.
	 * 
	 * @param message the reason why the license is not valid
	 */
	public LicenseException(String message) {
		// The message is shown to users as it is, and tests compare it word for word.
		super(message);
	}

	/**
	 * Create an exception caused by another one.
	 * 
	 * @param cause the cause
	 */
	public LicenseException(Throwable cause) {
		super(cause);
	}
}
