package de.hybris.e2e.transport.exceptions;

public class CtsServerRmiException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public CtsServerRmiException()
	{
		super();
	}

	/**
	 * Constructs a new exception with the specified detail message,
	 * cause, suppression enabled or disabled, and writable stack trace
	 * enabled or disabled.
	 *
	 * @param  message the detail message.
	 * @param cause the cause.  (A {@code null} value is permitted,
	 * and indicates that the cause is nonexistent or unknown.)
	 * @param enableSuppression whether or not suppression is enabled
	 * or disabled
	 * @param writableStackTrace whether or not the stack trace should
	 * be writable
	 */
	public CtsServerRmiException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace) 
	{
		super(message, cause, enableSuppression, writableStackTrace);
	}

	/**
	 * Constructs a new exception with the specified detail message and
	 * cause.  <p>Note that the detail message associated with
	 * {@code cause} is <i>not</i> automatically incorporated into
	 * this exception's detail message.
	 * @param message the detail message (which is saved for later retrieval
	 *          by the {@link #getMessage()} method).
	 * @param cause   the cause (which is saved for later retrieval by the
	 *          {@link #getCause()} method).  (A {@code null} value is
	 *          permitted, and indicates that the cause is nonexistent or
	 *          unknown.)
	 */
	public CtsServerRmiException(String message, Throwable cause) 
	{
		super(message, cause);
	}

	/**
	 * Constructs a new exception with the specified detail message.  The
	 * cause is not initialized, and may subsequently be initialized by a
	 * call to {@link #initCause}.
	 *
	 * @param   message   the detail message. The detail message is saved for
	 *          later retrieval by the {@link #getMessage()} method.
	 */
	public CtsServerRmiException(String message) 
	{
		super(message);
	}

	/**
	 * Constructs a new exception with the specified cause and a
	 * detail message of {@code (cause==null ? null : cause.toString())}
	 * (which typically contains the class and detail message of {@code cause}).
	 * This constructor is useful for exceptions that are little more than
	 * wrappers for other throwables (for example, {@link
	 * java.security.PrivilegedActionException}).
	 *
	 * @param  cause the cause (which is saved for later retrieval by the
	 *         {@link #getCause()} method).  (A {@code null} value is permitted,
	 *         and indicates that the cause is nonexistent or unknown.)
	 */
	public CtsServerRmiException(Throwable cause) 
	{
		super(cause);
	}

}
