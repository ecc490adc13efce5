/*
 * Carries a client's opt-in as JSON; the tests show that a null or blank group means the token is
 * stored but joins no group.
 */
package jp.co.melletra.webpush.dto;

public class OptinRequest {

	private String token;

	private String userAgent;

	private String group;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

}
