/*
 * Holds the JSON body of POST /tokens/registrationid. Jackson takes the JSON keys from the
 * snake_case getter names, for example registration_id and user_agent.
 */
package jp.co.melletra.webpush.dto;

public class RegistrationRequest {

	private String sender_id;

	private String registration_id;

	/**
	 * Bound from the key old_resigtration_id, spelled exactly as here.
	 */
	private String old_resigtration_id;

	private String user_agent;

	public String getSender_id() {
		return sender_id;
	}

	public void setSender_id(String sender_id) {
		this.sender_id = sender_id;
	}

	public String getRegistration_id() {
		return registration_id;
	}

	public void setRegistration_id(String registration_id) {
		this.registration_id = registration_id;
	}

	public String getOld_resigtration_id() {
		return old_resigtration_id;
	}

	public void setOld_resigtration_id(String old_resigtration_id) {
		this.old_resigtration_id = old_resigtration_id;
	}

	public String getUser_agent() {
		return user_agent;
	}

	public void setUser_agent(String user_agent) {
		this.user_agent = user_agent;
	}

}
