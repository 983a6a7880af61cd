/*
 * Persistent record of a worker machine that executes scripts. run saves a NodeActivity marked in
 * progress in the current Hibernate session and builds a command line for an executable at a fixed
 * Windows path. It starts that executable as a separate process and hands the activity to a
 * NodeWaitThread. The started process is kept in a field and exposed through getProcess.
 */
package com.syrotor.bbq.model;

import com.syrotor.bbq.engine.NodeWaitThread;
import com.syrotor.bbq.util.HibernateUtil;
import com.syrotor.bbq.util.SLogger;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Set;

import org.hibernate.Session;

public class Node {

	private static SLogger log = SLogger.getInstance(Node.class);

	private Long id;
	private String status;
	private String name;
	private String guid;
	private String ipAddress;
	private String osVersionCode;
	private java.sql.Timestamp createDateTime;
	private java.sql.Timestamp lastPollDateTime;
	/**
	 * Only the latest launched process is held; each run replaces it.
	 */
	private java.lang.Process process;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Timestamp getCreateDateTime() {
		return createDateTime;
	}

	public void setCreateDateTime(Timestamp createDateTime) {
		this.createDateTime = createDateTime;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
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

	public void run(Script s) throws IOException {
			log.info("Node " + id + " running script " + s.getPlan().getScriptFile().getName() + " from test plan " + s.getPlan().getScriptFile());
			NodeActivity a = new NodeActivity();
			a.setNode(this);
			a.setScript(s);
			a.setStatus("In Progress");
			a.setBeginDateTime(new Timestamp(System.currentTimeMillis()));
			Session session = HibernateUtil.getSessionFactory().getCurrentSession();
			session.save(a);

		Set<ScriptVariable> variables = s.getPlan().getScriptVariables();
		// The array holds eight fixed arguments, two per plan variable and the script path. With
		// two variables it holds 9 + 4 = 13 entries, and every entry is filled.
		String []cmdarray = new String[9 + variables.size() * 2];

		int i=0;
		cmdarray[i++] = "c:\\Program Files\\Badboy\\badboy.exe";
		cmdarray[i++] = "/playAll";
		cmdarray[i++] = "/nosplash";
		cmdarray[i++] = "/autoExit";
		cmdarray[i++] = "/D";
		// The script id goes in as a defined variable, and it also names the saved report.
		cmdarray[i++] = "id=" + s.getId();
		cmdarray[i++] = "/saveReport";
		cmdarray[i++] = "c:\\badboy\\bbq\\webapps\\bbq\\reports\\" + s.getId() + ".html";

		for (ScriptVariable var : variables) {
			cmdarray[i++] = "/D";
			cmdarray[i++] = var.getName() + "=" + var.getValue();
		}

		// The script file path comes last, after every option.
		cmdarray[i++] = "c:\\badboy\\bbq\\scripts\\" + s.getPlan().getScriptFile().getName();

				// Each array entry is passed as one argument, so paths containing spaces need no
				// extra quoting here.
				process = Runtime.getRuntime().exec(cmdarray);
				// The wait thread starts only after exec has returned, so a launch failure throws
				// IOException before the thread is created.
				new NodeWaitThread(a).start();

	}

	public java.lang.Process getProcess() {
		return process;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public Timestamp getLastPollDateTime() {
		return lastPollDateTime;
	}

	public void setLastPollDateTime(Timestamp lastPollDateTime) {
		this.lastPollDateTime = lastPollDateTime;
	}

	public String getOsVersionCode() {
		return osVersionCode;
	}

	public void setOsVersionCode(String osVersionCode) {
		this.osVersionCode = osVersionCode;
	}
}
