/*
 * Holds a block definition as a plain bean (name, status, scope, the test plans it covers, a
 * length and an unblock URL), and toJSON gives its listing form.
 */
package com.syrotor.bbq.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A reusable block definition; activating it makes a Block. length is in minutes.
 */
public class BlockTemplate {

	private Long id;
	private String name;
	// A new template is listed until it is deleted.
	private String status = "Active";
	private BlockScope blockScope;
	/**
	 * Starts empty rather than null; setTestPlans swaps in the caller's list object instead of
	 * copying into this one.
	 */
	private List<TestPlan> testPlans = new ArrayList<TestPlan>();
	private Long length;
	private String unblockUrl;

	/**
	 * Writes every field except testPlans; org.json drops a key whose value is null, so an unsaved
	 * id or an unset length or URL is absent rather than null.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("id", getId());
		json.put("name", getName());
		json.put("status", getStatus());
		json.put("blockScope", getBlockScope());
		json.put("length", getLength());
		json.put("unblockUrl", getUnblockUrl());
		return json;
	}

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

	public BlockScope getBlockScope() {
		return blockScope;
	}

	public void setBlockScope(BlockScope blockScope) {
		this.blockScope = blockScope;
	}

	public List<TestPlan> getTestPlans() {
		return testPlans;
	}

	public void setTestPlans(List<TestPlan> testPlans) {
		this.testPlans = testPlans;
	}

	public Long getLength() {
		return length;
	}

	public void setLength(Long length) {
		this.length = length;
	}

	public String getUnblockUrl() {
		return unblockUrl;
	}

	public void setUnblockUrl(String unblockUrl) {
		this.unblockUrl = unblockUrl;
	}
}
