/*
 * Plan modes; in MASTERSLAVE, ScriptRunner marks the first script file's scripts as master.
 */
package com.syrotor.bbq.model;

public enum MasterSlaveMode {
	STANDALONE,
	MASTERSLAVE
}
