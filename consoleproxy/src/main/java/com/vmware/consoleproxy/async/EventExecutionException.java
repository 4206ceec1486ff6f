package com.vmware.consoleproxy.async;

/**
 * Thrown by an operation (or a handler it runs) to leave the current processing without closing the
 * channel. EventDispatcher keeps the key open when it sees this exception, directly or as the target
 * of an InvocationTargetException.
 */
public class EventExecutionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public EventExecutionException(String message) {
		super(message);
	}
}
