/*
 * Checked exception carrying only a message describing a connection failure.
 */
package com.selmetec.android.exceptions;

 /**
 * Indicates connection exception
 */

public class ConnectionException extends Exception {

	public ConnectionException(String message) {
		super(message);
	}
}
