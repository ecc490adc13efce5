/*
 * Returned after registering or looking up an opt-in; groupName stays null when no group was
 * joined, and optinId is the key for later lookups and deletes.
 */
package jp.co.melletra.webpush.dto;

public class OptinResponse {

	private long optinId;

	private String token;

	private String groupName;

	public long getOptinId() {
		return optinId;
	}

	public void setOptinId(long optinId) {
		this.optinId = optinId;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

}
