package com.vmware.consoleproxy.async;

/**
 * An operation that waits until the other side of a proxy context tells it to go on.
 */
public interface INotificationTarget {

	/**
	 * Ends the wait of the target
	 */
	public void notifyOperation();
}
