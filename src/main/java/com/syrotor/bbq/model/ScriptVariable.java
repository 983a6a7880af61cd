/*
 * Plain bean for one variable of a test plan: its name, value and owning plan, with a JSON form of
 * its own fields.
 */
package com.syrotor.bbq.model;

import org.json.JSONObject;

/**
 * A name/value pair of a test plan, handed to the agent with each assigned script.
 */
public class ScriptVariable {

	private Long id;
	private TestPlan testPlan;
	private String name;
	private String value;

	public ScriptVariable() {
	}

	/**
	 * Sets only name and value; id and testPlan stay null until assigned.
	 */
	public ScriptVariable(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Writes id, name and value but not the owning plan; an unsaved variable has no id key, since
	 * org.json drops null values.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("id", getId());
		json.put("name", getName());
		json.put("value", getValue());
		return json;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public TestPlan getTestPlan() {
		return testPlan;
	}

	public void setTestPlan(TestPlan testPlan) {
		this.testPlan = testPlan;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
