/*
 * Holds a device-group operation, its group key and name, and the member registration tokens as
 * plain mutable fields, so a JSON mapper can fill them or write them out through the getters and
 * setters.
 */
package jp.co.melletra.webpush.dto;

import java.util.List;

/**
 * The body of an FCM device-group request. Accessor names follow FCM's snake_case JSON keys.
 */
public class FCMGroup {

	private String operation;

	private String notification_key;

	private String notification_key_name;

	private List<String> registration_ids;

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getNotification_key() {
		return notification_key;
	}

	public void setNotification_key(String notification_key) {
		this.notification_key = notification_key;
	}

	public String getNotification_key_name() {
		return notification_key_name;
	}

	public void setNotification_key_name(String notification_key_name) {
		this.notification_key_name = notification_key_name;
	}

	public List<String> getRegistration_ids() {
		return registration_ids;
	}

	/**
	 * The setter keeps the caller's list itself, not a copy, so later changes to that list show up
	 * in this object.
	 */
	public void setRegistration_ids(List<String> registration_ids) {
		this.registration_ids = registration_ids;
	}

}
