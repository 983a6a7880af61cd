package com.syrotor.bbq.model;

import com.syrotor.bbq.util.HibernateUtil;

/**
 * A script file's place in a test plan, and the file a script runs. A value, not an entity.
 */
public class TestPlanScript {

	private ScriptFile scriptFile;
	private int index;

	public TestPlanScript() {
	}

	/**
	 * Looks the script file up by id in the current session, which must have a transaction.
	 */
	public TestPlanScript(String scriptFileId) {
		this.scriptFile = (ScriptFile) HibernateUtil.currentSession().get(ScriptFile.class, Long.valueOf(scriptFileId));
	}

	public TestPlanScript(TestPlanScript other) {
		this.scriptFile = other.scriptFile;
		this.index = other.index;
	}

	public ScriptFile getScriptFile() {
		return scriptFile;
	}

	public void setScriptFile(ScriptFile scriptFile) {
		this.scriptFile = scriptFile;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
