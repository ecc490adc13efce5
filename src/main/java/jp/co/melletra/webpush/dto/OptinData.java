/*
 * A mutable bean for one stored opt-in: its generated id, the push token, the client's user agent
 * and the two timestamps, read back by the tests through the mapper.
 */
package jp.co.melletra.webpush.dto;

import java.util.Date;

/**
 * One row of the optin table.
 */
public class OptinData {

	private long optinId;

	private String token;

	private String userAgent;

	/**
	 * The tests expect createDate to equal updateDate on a fresh insert, and updateDate to move
	 * past it after an update.
	 */
	private Date createDate;

	private Date updateDate;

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

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}

}
