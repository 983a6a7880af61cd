/*
 * Persistent block record built from a BlockTemplate, with its status stored as a string and a
 * JSON form. scheduleExpiry puts up to two tasks on a shared Timer: a one-shot UnBlockTask when
 * the template has a positive length, and a repeating URLUnBlockTask when it has an unblock URL.
 * Both can be scheduled for the same block.
 */
package com.syrotor.bbq.model;

import com.syrotor.bbq.URLUnBlockTask;
import com.syrotor.bbq.UnBlockTask;
import com.syrotor.bbq.util.SLogger;
import com.syrotor.bbq.util.Util;

import java.sql.Timestamp;
import java.util.Timer;

import org.json.JSONObject;

public class Block {

	private static SLogger log = SLogger.getInstance(Block.class);

	private Long id;
	private BlockTemplate template;
	private String status;
	private Timestamp createDateTime = new Timestamp(System.currentTimeMillis());
	private Timestamp lastModifiedDateTime = new Timestamp(System.currentTimeMillis());

	/**
	 * Requires a non-null template and create time; the create time is written as epoch
	 * milliseconds.
	 */
	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		obj.put("id",getId());
		obj.put("status",getStatus());
		obj.put("template",getTemplate().toJSON());
		obj.put("createDateTime",getCreateDateTime().getTime());
		return obj;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public BlockTemplate getTemplate() {
		return template;
	}

	public void setTemplate(BlockTemplate template) {
		this.template = template;
	}

	public Timestamp getCreateDateTime() {
		return createDateTime;
	}

	public void setCreateDateTime(Timestamp createDateTime) {
		this.createDateTime = createDateTime;
	}

	public String getStatus() {
		return status;
	}

	public void setBlockStatus(BlockStatus blockStatus) {
		setStatus(blockStatus.name());
	}

	public void setStatus(String status) {
		// The argument must not be null, since equals is called on it. The change is logged only
		// when a previous status existed and differs from the new one.
		if (!status.equals(this.status) && this.status != null) {
			log.info("Block " + getId() + " " + this.status + " => " + status);
		}
		this.status = status;
	}

	public Timestamp getLastModifiedDateTime() {
		return lastModifiedDateTime;
	}

	public void setLastModifiedDateTime(Timestamp lastModifiedDateTime) {
		this.lastModifiedDateTime = lastModifiedDateTime;
	}

	/**
	 * Schedules timer tasks for unblocking a block.
	 * Note, block must be persisted to the database before this method is called.
	 */
	public void scheduleExpiry(Timer timer) {

		// If the block length is set, schedule an unblock task.
		if (getTemplate().getLength() != null && getTemplate().getLength() > 0) {
			// Length is in minutes, counted from the create time. Created at 0 with length 5 and
			// now at 100000, the delay is 300000 - 100000 = 200000 ms.
			long millis = getCreateDateTime().getTime() + getTemplate().getLength() * 1000*60 - System.currentTimeMillis();
			// A block already past its expiry is unblocked almost at once, after 100 ms.
			if (millis <= 0) millis = 100;

			log.info("Scheduling expiry of block " + getId() + " in " + millis + " ms");
			timer.schedule(new UnBlockTask(getId()),millis);
		}

		// If the block URL is set, schedule a task to check the URL every minute
		String unblockUrl = getTemplate().getUnblockUrl();
		if (!Util.blank(unblockUrl)) {
			log.info("Scheduling expiry of block " + getId() + " when URL available: " + unblockUrl);
			// The URL is first checked after one minute, then once a minute.
			timer.schedule(new URLUnBlockTask(getId(),unblockUrl),60000,60000);
		}

	}
}
