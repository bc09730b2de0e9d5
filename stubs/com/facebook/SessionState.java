// Stand-in for the Facebook SDK's session state (a sign-in service is not rebuilt here): only what the app calls.
package com.facebook;

/**
 * Fewer states than the SDK enum.
 */
public enum SessionState {
	CREATED,
	OPENED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
