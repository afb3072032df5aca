package unnamed;

import java.io.IOException;

public final class ErrorCodeException extends IOException {
	public final int code;
	
	/**
	 * create a ErrorCodeException with a message and error code.
	 *
	 * @param message error message
	 * @param code error code
	 */
	public ErrorCodeException(String message, int code) {
		super(message);
		this.code = code;
	}
}
