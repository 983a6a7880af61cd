/*
 * Plain bean tying one node to one script, with a status string and the time the work began; it
 * holds no logic.
 */
package com.syrotor.bbq.model;

import java.sql.Timestamp;

/**
 * A node's work on one script; status holds a NodeActivityState value.
 */
public class NodeActivity {

	private Long id;
	private Node node;
	private Script script;
	private String status;
	/**
	 * AgentTest moves this two minutes back so that a plan with a one-minute timeout is seen as
	 * overdue.
	 */
	private Timestamp beginDateTime;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public Script getScript() {
		return script;
	}

	public void setScript(Script script) {
		this.script = script;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Timestamp getBeginDateTime() {
		return beginDateTime;
	}

	public void setBeginDateTime(Timestamp beginDateTime) {
		this.beginDateTime = beginDateTime;
	}
}
