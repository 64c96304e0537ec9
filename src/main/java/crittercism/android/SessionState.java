/*
 * Holds one byte of session state, set once at construction.
 */
package crittercism.android;

/**
 * The state of the current session.
 */
public class SessionState {
	private byte state;

	public SessionState(byte state) {
		this.state = state;
	}
}
