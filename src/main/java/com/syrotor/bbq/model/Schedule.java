/*
 * Persistent schedule for repeatedly launching a test plan. schedule turns the archive and repeat
 * settings into milliseconds, builds a ScriptRunner from them and registers it on the given Timer.
 * The runner fires either once at the start date or at a fixed rate, and a start date already in
 * the past is moved to the next point on its repeat grid. The runner is returned, and as a
 * TimerTask it can later be cancelled. toJSON writes the same settings out, with times as epoch
 * milliseconds.
 */
package com.syrotor.bbq.model;

import com.syrotor.bbq.engine.ScriptRunner;
import com.syrotor.bbq.util.SLogger;

import java.sql.Timestamp;
import java.util.Timer;

import org.json.JSONObject;

public class Schedule {

	private static SLogger log = SLogger.getInstance(Schedule.class);

	private Long id;
	private Timestamp startDateTime;
	private Long repeatPeriod;
	private Timestamp lastExecutionDateTime;
	private String status;
	private TestPlan testPlan;
	private Timestamp createDateTime;
	private String notifyEmail;
	private String repeatUnits;
	private String notifyThreshold;
	private String archiveThreshold;
	private Long archiveTime;
	private String archiveTimeUnits;


	/**
	 * Defaults for a new schedule: status Active, repeat period in minutes, notification threshold
	 * always. The archive fields stay null, so no archive time applies.
	 */
	public Schedule(TestPlan testPlan, Timestamp startDateTime, Long repeatPeriod, String notifyEmail) {
		this.testPlan = testPlan;
		this.startDateTime = startDateTime;
		this.repeatPeriod = repeatPeriod;
		this.notifyEmail = notifyEmail;
		this.createDateTime = new Timestamp(System.currentTimeMillis());
		this.status = "Active";
		this.repeatUnits = "minutes";
		this.notifyThreshold = "always";
		
	}

	public Schedule() {
	}

	public Timestamp getCreateDateTime() {
		return createDateTime;
	}

	public void setCreateDateTime(Timestamp createDateTime) {
		this.createDateTime = createDateTime;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Timestamp getLastExecutionDateTime() {
		return lastExecutionDateTime;
	}

	public void setLastExecutionDateTime(Timestamp lastExecutionDateTime) {
		this.lastExecutionDateTime = lastExecutionDateTime;
	}

	public Long getRepeatPeriod() {
		return repeatPeriod;
	}

	public void setRepeatPeriod(Long repeatPeriod) {
		this.repeatPeriod = repeatPeriod;
	}

	public Timestamp getStartDateTime() {
		return startDateTime;
	}

	public void setStartDateTime(Timestamp startDateTime) {
		this.startDateTime = startDateTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public TestPlan getTestPlan() {
		return testPlan;
	}

	public void setTestPlan(TestPlan testPlan) {
		this.testPlan = testPlan;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("id",getId());
		json.put("startDateTime",getStartDateTime().getTime());
		json.put("createDateTime",getCreateDateTime().getTime());
		// A missing last run or repeat period is written as 0.0 rather than omitted.
		json.put("lastExecutionDateTime",getLastExecutionDateTime() != null ? getLastExecutionDateTime().getTime() : 0.0);
		json.put("testPlan",getTestPlan().toJSON());
		json.put("repeatPeriod",getRepeatPeriod() != null ? getRepeatPeriod().longValue() : 0.0);
		json.put("repeatUnits",getRepeatUnits());
		json.put("notifyEmail",getNotifyEmail());
		json.put("notifyThreshold",getNotifyThreshold());
		json.put("archiveThreshold",getArchiveThreshold());
		json.put("archiveTime",getArchiveTime());
		json.put("archiveTimeUnits",getArchiveTimeUnits());
		return json;
	}

	public String getNotifyEmail() {
		return notifyEmail;
	}

	public void setNotifyEmail(String notifyEmail) {
		this.notifyEmail = notifyEmail;
	}

	public String getRepeatUnits() {
		return repeatUnits;
	}

	public void setRepeatUnits(String repeatUnits) {
		this.repeatUnits = repeatUnits;
	}

	public ScriptRunner schedule(Timer timer) {
		long archiveTimeMs = -1;
		// Archiving needs a threshold other than Never and an archive time. Otherwise, or with
		// unrecognized units, the runner receives -1.
		if (archiveThreshold != null
						&& !"Never".equals(archiveThreshold)
						&& archiveTime != null) {
			if ("minutes".equals(getArchiveTimeUnits())) {
				archiveTimeMs = archiveTime * 1000 * 60;
			} else if ("hours".equals(getArchiveTimeUnits())) {
				// The arithmetic is done in long after unboxing; for example, 2 hours gives 2 *
				// 3600000 = 7200000 ms.
				archiveTimeMs = archiveTime * 1000 * 60 * 60;
			} else if ("days".equals(getArchiveTimeUnits())) {
				archiveTimeMs = archiveTime * 1000 * 60 * 60 * 24;
			}
		}

			ScriptRunner runner = new ScriptRunner(getTestPlan().getId(),getNotifyEmail(),getNotifyThreshold(),getArchiveThreshold(),archiveTimeMs);
			// A null or non-positive period means a single run at the start date.
			if (getRepeatPeriod() != null && getRepeatPeriod() > 0L) {
				// Get the repeat millis
				long period = getRepeatPeriod();
				long repeatMillis = 0;

				if ("minutes".equals(getRepeatUnits())) {
					repeatMillis = period * 1000 * 60;
				} else if ("hours".equals(getRepeatUnits())) {
					repeatMillis = period * 1000 * 60 * 60;
				} else if ("days".equals(getRepeatUnits())) {
					repeatMillis = period * 1000 * 60 * 60 * 24;
				}

				log.info("Scheduling test " + getTestPlan().getName() + " at date " + getStartDateTime() + " with repeat period " + repeatMillis);

				// Repeating task
				if (repeatMillis > 0) {
					long startMillis = startDateTime.getTime();
					long timeMillis = System.currentTimeMillis();

					if (startMillis < timeMillis) {
						// Aligns the first run to the next multiple of the period after now. With
						// start 1000, now 2500 and period 600, this gives 2500 + 600 - 300 = 2800,
						// which is start plus three periods. If now lies exactly on the grid, the
						// first run is a full period later.
						long firstTime = timeMillis + repeatMillis - ((timeMillis - startMillis) % repeatMillis);
						Timestamp firstRun = new Timestamp(firstTime);
						log.info("Start date is before current time.  Scheduling next run for " + firstRun);
						timer.scheduleAtFixedRate(runner, firstRun, repeatMillis);
					} else {
						// A future start date is used as is for the first run.
						timer.scheduleAtFixedRate(runner, startDateTime, repeatMillis);
					}
				} else {
					timer.schedule(runner,getStartDateTime());
				}
			} else {
				log.info("Scheduling test " + getTestPlan().getName() + " at date " + getStartDateTime());
				timer.schedule(runner,getStartDateTime());
			}
		return runner;
	}


	public void run() {
	}

	public String getNotifyThreshold() {
		return notifyThreshold;
	}

	public void setNotifyThreshold(String notifyThreshold) {
		this.notifyThreshold = notifyThreshold;
	}

	public String getArchiveThreshold() {
		return archiveThreshold;
	}

	public void setArchiveThreshold(String archiveThreshold) {
		this.archiveThreshold = archiveThreshold;
	}

	public Long getArchiveTime() {
		return archiveTime;
	}

	public void setArchiveTime(Long archiveTime) {
		this.archiveTime = archiveTime;
	}

	public String getArchiveTimeUnits() {
		return archiveTimeUnits;
	}

	public void setArchiveTimeUnits(String archiveTimeUnits) {
		this.archiveTimeUnits = archiveTimeUnits;
	}
}
