package com.syrotor.bbq.model;

import java.util.HashSet;
import java.util.Set;

/**
 * One run of a test plan: the scripts made together for it.
 */
public class TestPlanInstance {

	private Long id;
	private TestPlan testPlan;
	private Set<Script> scripts = new HashSet<Script>();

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

	public Set<Script> getScripts() {
		return scripts;
	}

	public void setScripts(Set<Script> scripts) {
		this.scripts = scripts;
	}
}
