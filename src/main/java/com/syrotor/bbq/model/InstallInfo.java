/*
 * Plain bean for the installation record: an id, schema version, creation time, user name and
 * licence key, each behind a bare getter and setter.
 */
package com.syrotor.bbq.model;

import java.sql.Timestamp;

/**
 * The single row describing this installation: schema version, trial start and licence.
 */
public class InstallInfo {

	private Long id;
	/**
	 * A primitive int, so it reads 0 rather than null until a value is set.
	 */
	private int schemaVersion;
	private Timestamp createDateTime;
	private String userName;
	private String licenseKey;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getSchemaVersion() {
		return schemaVersion;
	}

	public void setSchemaVersion(int schemaVersion) {
		this.schemaVersion = schemaVersion;
	}

	public Timestamp getCreateDateTime() {
		return createDateTime;
	}

	public void setCreateDateTime(Timestamp createDateTime) {
		this.createDateTime = createDateTime;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}
}
