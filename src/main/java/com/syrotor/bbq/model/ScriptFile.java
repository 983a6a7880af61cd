package com.syrotor.bbq.model;

/**
 * A script file in the scripts directory; status is Available or Disabled.
 */
public class ScriptFile {

	private Long id;
	private String name;
	private String status;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
