/*
 * Carries the server's id and username to the main thread; both start as empty strings, not null.
 */
package crittercism.android;

/**
 * The user as the API server knows them.
 */
public class UserInfo {
	public String username = "";
	public String userId = "";

	public UserInfo() { }
}
